import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules of play that a level's run rests on: the shark's stop at a level edge, where quick-game
 * bananas spawn, and interpolation between equal edges.
 */
public class PlayRulesTest
{
	@BeforeClass
	public static void start()
	{
		Emulator.boot();
		Util.initializeTables();
		ParticleSystem.initParticleSystem();
	}

	@Test
	public void sharkWaitsTwentyTwoCallsAtAnEdgeThenTurns()
	{
		GameEngine.smLevelHasShark = true;
		GameEngine.smLevelWidth = 640;
		GameEngine.resetShark();
		GameObject shark = new GameObject();
		shark.setProperties( (byte) 66 , 33 , 0 );
		// it has moved for 30 calls of its 100
		GameEngine.smSharkStateTimer = 30;
		GameEngine.smSharkStateGoalTime = 100;
		GameEngine.updateShark( shark );
		for( int i = 0 ; i < 22 ; i++ )
		{
			GameEngine.updateShark( shark );
		}
		assertEquals( 5 , GameEngine.smSharkState );
		GameEngine.updateShark( shark );
		assertEquals( 0 , GameEngine.smSharkState );
		assertFalse( GameEngine.smSharkMovingLeft );
		// then it moves the 69 calls it had left before it rises to jump
		for( int i = 0 ; i < 69 ; i++ )
		{
			GameEngine.updateShark( shark );
		}
		assertEquals( 0 , GameEngine.smSharkState );
	}

	@Test( timeout = 10000 )
	public void bananasSpawnAroundAnyPegButTheStartPeg()
	{
		ObjectManager.reset();
		GameEngine.smPlayerStartObject = ObjectManager.addObject( (byte) 1 , 100 , 100 );
		// the start peg alone: the banana goes around it
		ObjectManager.spawnBanana();
		GameObject peg = ObjectManager.addObject( (byte) 1 , 300 , 100 );
		for( int i = 0 ; i < 5 ; i++ )
		{
			ObjectManager.spawnBanana();
			GameObject banana = ObjectManager.getObjects()[ObjectManager.getObjectCount() - 1];
			assertEquals( 100 , banana.mType );
			assertTrue( Math.abs( ( banana.mPosX >> 8 ) + 16 - 300 ) <= 40 );
		}
	}

	@Test
	public void lerpBetweenEqualEdgesIsZero()
	{
		assertEquals( 0 , Util.lerp( 5 , 5 , 5 ) );
		assertEquals( 512 , Util.lerp( 15 , 10 , 20 ) );
	}
}
