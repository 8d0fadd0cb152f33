/*
 * Builds a frame-based animation from a packed resource byte array, or a single endless frame when
 * the index is -1. The constructor reads the data in one pass in this order: header,
 * frame-reference table, durations, per-frame colour values, an optional six-channel timeline, the
 * data of frames that own their data, and then the reference links. Frame start times and total
 * duration are worked out while parsing. Drawing chooses the frame for a time and hands it a time
 * that is either global or relative to that frame's start.
 */
import javax.microedition.lcdui.Graphics;

public class Animation
{
  private int mX;
  private int mY;
  private int mWidth;
  private int mHeight;
  /**
   * Entries for referencing frames end up sharing the object of the frame they point to, so
   * several indices can hold the same frame.
   */
  private AnimationFrame[] mFrame;
  private int[] mFrameDuration;
  private int[] mFrameStartTime;
  private int[] mFrameColorModification;
  /**
   * Stays at Integer.MAX_VALUE when any frame has a zero (endless) duration.
   */
  private int mAnimationDuration = Integer.MAX_VALUE;
  /**
   * One byte per frame: 0xFF means the frame carries its own data, any other value is the index of
   * the frame it reuses.
   */
  private byte[] mFrameReference;
  private boolean mLoopPreference;
  private boolean mContinuousNestedAnimations;
  private TimelineChannel[] mTimeline;
  
  private int mTimelineX;
  private int mTimelineY;
  private int mTimelineWidth;
  private int mTimelineHeight;
  
  /**
   * Fallback for index -1: one self-owned frame that lasts forever, starts at 0 and gets a fixed
   * colour value.
   */
  private void createEmptyAnimation()
  {
    mFrame = new AnimationFrame[1];
    mFrame[0] = new AnimationFrame( true );
    
    mFrameReference = new byte[] { 0 };
    mFrameDuration = new int[] { Integer.MAX_VALUE };
    mFrameStartTime = new int[1];
    mFrameColorModification = new int[] { 0xFF808080 };
  }
  
  public Animation( int resourceIndex , boolean keepRefCounters )
  {
    if( resourceIndex == -1 )
    {
      createEmptyAnimation();
      return;
    }
    
    if( !keepRefCounters )
    {
      DavinciUtilities.resetLoading();
    }
    
    int i;
    byte[] bytes = Toolkit.getResourceBytes( resourceIndex );
    
    // Bit 0 of the flags byte selects 16-bit coordinates and bit 1 selects 16-bit durations.
    boolean isCoordinatesSmall = (bytes[0] & 0x01) == 0;
    boolean isDurationsSmall = (bytes[0] & 0x02) == 0;
    
    {
      int frameCount = bytes[1] & 0xFF;
    
      mFrameDuration = new int[frameCount];
      mFrameStartTime = new int[frameCount];
      mFrame = new AnimationFrame[frameCount];
      mFrameReference = new byte[frameCount];
    }  
    
    mLoopPreference = bytes[2] == 1;
    mContinuousNestedAnimations = bytes[3] == 1;
    
    // The header is 8 bytes with 8-bit coordinates and 12 bytes with 16-bit ones, where each value
    // is a big-endian short.
    int p = 8;
    if( isCoordinatesSmall )
    {
      // Small X and Y are signed bytes, while small width and height are read unsigned (0..255).
      mX = bytes[4];
      mY = bytes[5];
      mWidth = bytes[6] & 0xFF;
      mHeight = bytes[7] & 0xFF;
    }
    else
    {
      mX = (short)((bytes[4] << 8) | (bytes[5] & 0xFF));
      mY = (short)((bytes[6] << 8) | (bytes[7] & 0xFF));
      mWidth = (short)((bytes[ 8] << 8) | (bytes[ 9] & 0xFF));
      mHeight = (short)((bytes[10] << 8) | (bytes[11] & 0xFF));
      p += 4;
    }
    
    for( i = 0 ; i < mFrameReference.length ; i++ )
    {
      mFrameReference[i] = bytes[p++];
      // Only self-owned frames are created here, because their data is loaded later, after the
      // timeline.
      if( (mFrameReference[i] & 0xFF) == 0xFF )
      {      
        // It's not a reference
        mFrame[i] = new AnimationFrame( false );
      }
    }
        
    boolean isForever = false;
    int currentTime = 0;
    for( i = 0 ; i < mFrameDuration.length ; i++ )
    {
      int duration;
      if( isDurationsSmall )
      {
        duration = bytes[p++] & 0xFF;
      }
      else
      {
        duration = (bytes[p++] & 0xFF) << 8;
        duration |= bytes[p++] & 0xFF;
      }
      // A stored duration of 0 means "hold forever".
      if( duration == 0 )
      {
        duration = Integer.MAX_VALUE;
        isForever = true;
      }
      mFrameDuration[i] = duration;
      mFrameStartTime[i] = currentTime;
      // Start times add up. For durations 3, 5, 2 they become 0, 3, 8, and the total set below is
      // 8+2 = 10.
      currentTime += duration;
    }
    if( !isForever )
    {
      mAnimationDuration = mFrameStartTime[mFrameStartTime.length-1] + mFrameDuration[mFrameStartTime.length-1];
    }
    
    mFrameColorModification = new int[ mFrameStartTime.length ];
    for( i = 0 ; i < mFrameColorModification.length ; i++ )
    {
      // Four bytes per frame, combined big-endian into one 32-bit int.
      int color = (bytes[p++] & 0xFF) << 24;
      color |= (bytes[p++] & 0xFF) << 16;
      color |= (bytes[p++] & 0xFF) << 8;
      color |= bytes[p++] & 0xFF;
      mFrameColorModification[i] = color;
    }
    
    // Without a timeline block, the timeline bounds are the plain bounds.
    mTimelineX = mX;
    mTimelineY = mY;
    mTimelineWidth = mWidth;
    mTimelineHeight = mHeight;
    boolean isTimelineEnabled = bytes[p++] == 1;
    if( isTimelineEnabled )
    {
      if( isCoordinatesSmall )
      {
        mTimelineX = bytes[p++];
        mTimelineY = bytes[p++];
        mTimelineWidth = bytes[p++] & 0xFF;
        mTimelineHeight = bytes[p++] & 0xFF;
      }
      else
      {
        mTimelineX = (short)((bytes[p++] << 8) | (bytes[p++] & 0xFF));
        mTimelineY = (short)((bytes[p++] << 8) | (bytes[p++] & 0xFF));
        mTimelineWidth = (short)((bytes[p++] << 8) | (bytes[p++] & 0xFF));
        mTimelineHeight = (short)((bytes[p++] << 8) | (bytes[p++] & 0xFF));
      }
      
      mTimeline = new TimelineChannel[6];
      for( i = 0 ; i < 6 ; i++ )
      {
        // Needs mAnimationDuration to be final already, which it is after the duration loop. Each
        // channel's load returns the offset just past its own data.
        mTimeline[i] = new TimelineChannel( i , getDuration() );
        p = mTimeline[i].load( bytes , p , isCoordinatesSmall );
      }
    }
    
    for( i = 0 ; i < mFrameReference.length ; i++ )
    {
      if( (mFrameReference[i] & 0xFF) == 0xFF )
      {
        p = mFrame[i].loadFrameData( bytes , p , isCoordinatesSmall , keepRefCounters );
      }
    }
    
    // Links are set after every frame has loaded, so a reference may name a frame with a higher
    // index.
    for( i = 0 ; i < mFrameReference.length ; i++ )
    {
      int frameRef = mFrameReference[i] & 0xFF;
      if( frameRef != 0xFF )
      {
        mFrame[i] = mFrame[frameRef];
      }
    }
  }
  
  public int getWithoutTimelineX()
  {
    return mX;
  }
  public int getWithoutTimelineY()
  {
    return mY;
  }
  public int getWithoutTimelineWidth()
  {
    return mWidth;
  }
  public int getWithoutTimelineHeight()
  {
    return mHeight;
  }
  
  public int getX()
  {
    return mTimelineX;
  }
  public int getY()
  {
    return mTimelineY;
  }
  public int getWidth()
  {
    return mTimelineWidth;
  }
  public int getHeight()
  {
    return mTimelineHeight;
  }
  
  public int getFrameCount()
  {
    return mFrame.length;
  }
  public boolean isLoopingPreferenced()
  {
    return mLoopPreference;
  }
  
  public int getFrameColorModification( int index )
  {
    return mFrameColorModification[index];
  }
  
  public int getDuration()
  {
    return mAnimationDuration;
  }
  public int getFrameStartTime( int index )
  {
    return mFrameStartTime[ index ];
  }
  public int getFrameDuration( int index )
  {
    return mFrameDuration[ index ];
  }
  
  public int getFrameInTime( int time )
  {
    // Scans from the last frame down and returns the first one whose start is <= time. With starts
    // 0, 3, 8, time 5 gives 1. It returns -1 only when time is before frame 0's start.
    for( int i = mFrameDuration.length ; --i >= 0 ; )
    {
      if( time >= mFrameStartTime[i] )
      {
        return i;
      }
    }
    return -1;
  }
  
  public void doDraw( Graphics g , int x , int y , int time )
  {
    int frameInTime = getFrameInTime( time );
    // When nested animations are not continuous, the frame gets a time measured from its own
    // start, so that its content restarts on every frame.
    if( !mContinuousNestedAnimations )
    {
      time -= getFrameStartTime( frameInTime );
    }
        
    // Shifts the origin by the animation's own untimelined offset.
    mFrame[frameInTime].doDraw( g , x - getWithoutTimelineX() , y - getWithoutTimelineY() , time );
  }
  
  public AnimationFrame getFrame( int frameIndex )
  {
    return mFrame[frameIndex];
  }
  public boolean isFrameReference( int frameIndex )
  {
    return (mFrameReference[frameIndex] & 0xFF) == 0xFF;
  }
  
  public int getTimelineValue( int channel , int time , boolean loop )
  {
    return mTimeline[channel].getValue(time , loop );
  }
  public boolean hasTimeline()
  {
    if( mTimeline != null )
    {
      // True only if at least one of the six channels has an event.
      for( int i = 6 ; --i >= 0 ; )
      {
        if( mTimeline[i].getEventCount() > 0 )
        {
          return true;
        }
      }
    }
    return false;
  }
      
  public void freeResources()
  {
    for( int i = mFrame.length ; --i >= 0 ; )
    {
      mFrame[i].freeResources();
    }
    // Lowers this animation's reference counters by one after its frames have been freed.
    DavinciUtilities.modRefCounters( this , -1 );
  }
}
