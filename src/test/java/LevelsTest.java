import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

/**
 * Every packed level loads through GameEngine.loadLevel with the objects its source lists
 * (src/main/data/levels, format at the top of area0.txt).
 */
public class LevelsTest
{
	/** Object types each record adds; trampolines add 4 + their direction, other records none. */
	private static final String[]	ADDS	= { "peg 1", "movingpeg 1", "fallingpeg 1", "switchedpeg 1", "switchpeg 1",
		"bumper 2", "block 3", "breakable 98", "banana 100", "bananabox 99", "spike 8", "spikes 9", "rope 10", "fan 11",
		"valve 12", "waterswitch 13", "navaidv 60", "navaidh 61", "checkpoint 35", "panda 36", "arrow 62",
		"gorilla 65", "shark 66", "hippo 67 1 1 1 1", "easyrobot 68 68", "hardrobot 68 68 1 1", "glue 32",
		"beans 33", "nogravity 34", "slime 63" };

	@Test
	public void levelsLoadWithTheObjectsOfTheirSources() throws Exception
	{
		Emulator.boot();
		Util.initializeTables();
		// quick levels add their bananas with a particle effect
		ParticleSystem.initParticleSystem();
		int level = 0;
		for (int area = 0; area < 5; area++)
		{
			level = check("area" + area, 131072, level, false);
		}
		assertEquals(50, level);
		assertEquals(12, check("quick", 131073, 0, true));
	}

	/**
	 * A level of its own: a path mover with 6 waypoints (5 are kept), a swing mover, a copy of it
	 * that is not the last mover record, another swing mover, a robot with 7 waypoints an arm (6
	 * are kept), a panda and a peg.
	 */
	@Test
	public void moversAndWaypointListsLoadAsWritten()
	{
		Emulator.boot();
		Util.initializeTables();
		ParticleSystem.initParticleSystem();
		// level count, offset 0; 3 x 3 tiles; no boxes; 4 movers; 7 records
		byte[] head = { 1, 0, 0, 0, 0, 0, 3, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 0, 0, 0, 7 };
		byte[] movers = concat(new byte[] { 31, 1, 0, 1, 1, 6 }, new byte[6 * 4],
			new byte[] { 33, 2, 40, 32, 0, 34, 3, 2, 0, 33, 4, 40, 32, 0, 26 });
		byte[] arm = new byte[1 + 7 * 4];
		arm[0] = 7;
		byte[] level = concat(concat(head, movers, arm), arm, new byte[] { 20, 0, 1, 0, 1, 1, 0, 2, 0, 2, 0, 0 });
		VisualEngine.stopCameraDrive();
		Map<Integer, Integer> counts = load(level, 0, false);
		// the copy (id 3) is found under its own id
		assertEquals(3, GameEngine.smMoverData[GameEngine.smMoverLinks[3] + 23]);
		assertEquals(2, (int) counts.get(1));
		assertEquals(6 * 2, GameEngine.smRobotWaypointsRight.length);
		// the camera drive shows the goal and then the panda
		assertEquals(2, VisualEngine.smCameraTargetGameObjectCount);
		assertEquals(36, VisualEngine.smCameraTargets[1].mType);
	}

	private static byte[] concat(byte[] a, byte[] b, byte[] c)
	{
		byte[] all = new byte[a.length + b.length + c.length];
		System.arraycopy(a, 0, all, 0, a.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		System.arraycopy(c, 0, all, a.length + b.length, c.length);
		return all;
	}

	/** Checks the levels of one source file, the first being the given one; returns the next. */
	private static int check(String file, int resource, int level, boolean quick) throws Exception
	{
		byte[] data = Toolkit.getResourceBytes(resource);
		BufferedReader in = new BufferedReader(new FileReader("src/main/data/levels/" + file + ".txt"));
		Map<Integer, Integer> expected = null;
		boolean goal = false;
		while (true)
		{
			String line = in.readLine();
			String[] words = (line == null ? "level" : line.replaceAll("#.*", "")).trim().split("\\s+");
			if (words[0].equals("level"))
			{
				if (expected != null)
				{
					// the goal peg, and the bananas a quick level spawns
					add(expected, 1, goal ? 1 : 0);
					add(expected, 100, quick ? Tuner.QUICK_GAME_BANANAS_IN_LEVEL[level] : 0);
					assertEquals(file + ", level " + level, expected, load(data, level, quick));
					level++;
				}
				if (line == null)
				{
					break;
				}
				expected = new TreeMap<Integer, Integer>();
				goal = !quick;
			}
			for (int i = 0; i < ADDS.length; i++)
			{
				String[] adds = ADDS[i].split(" ");
				for (int j = 1; j < adds.length && words[0].equals(adds[0]); j++)
				{
					add(expected, Integer.parseInt(adds[j]), 1);
				}
			}
			if (words[0].equals("trampoline"))
			{
				add(expected, 4 + Integer.parseInt(words[5]), 1);
			}
			goal &= !words[0].equals("shark") && !words[0].equals("hardrobot");
		}
		in.close();
		return level;
	}

	private static Map<Integer, Integer> load(byte[] data, int level, boolean quick)
	{
		GameEngine.smQuickGame = quick;
		GameEngine.smCurrentLevel = level;
		ObjectManager.reset();
		GameEngine.loadLevel(data, level);
		Map<Integer, Integer> counts = new TreeMap<Integer, Integer>();
		for (int i = 0; i < ObjectManager.getObjectCount(); i++)
		{
			add(counts, ObjectManager.getObjects()[i].mType, 1);
		}
		return counts;
	}

	private static void add(Map<Integer, Integer> counts, int type, int count)
	{
		if (count > 0)
		{
			counts.put(type, count + (counts.containsKey(type) ? counts.get(type) : 0));
		}
	}
}
