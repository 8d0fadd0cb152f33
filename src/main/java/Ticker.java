/**
 * Moves a text line back and forth by one pixel at a time, bouncing between offset 4 and a
 * computed right bound and pausing at each end. Callers set text, then call updateTickerBox with
 * elapsed time; width is measured lazily and time is spent from a shared countdown.
 */
public class Ticker {
    
    private String mTickerText;
    private int mTickerTextLength;
    private int mTickerTextTimer;
    private int mTickerScrollingTimer;
    private boolean mTickerScrollingLeft;
    private int mTickerScrollingOffset;
    
    private int mBoundOffset = 30;
    private int mContainerWidth = VisualEngine.smScreenWidth;
    
    //left x that clip can be bound
    private int mClipX = 10;
    /**
     * Sentinel that makes the next update remeasure the text.
     */
    private final int TEXT_WIDTH_NOT_SET = -1;
    public final int TICKER_SCROLL_TIME_PER_PIXEL = 100;
    public final int TICKER_SCROLL_STOP_TIME = 400;
    
    
    public void setTickerText(String text) {
        mTickerText = text;
        mTickerTextLength = TEXT_WIDTH_NOT_SET;
    }
    
    public void setBoundOffset(int boundOffset) {
        mBoundOffset = boundOffset;
    }
    
    public final void initTicker() {
        mTickerTextLength = TEXT_WIDTH_NOT_SET;
        mTickerText = "";
        
        mTickerTextTimer = 0;
        mTickerScrollingOffset = 0;
        mTickerScrollingLeft = false;
        mTickerScrollingTimer = TICKER_SCROLL_TIME_PER_PIXEL;
    }
    
    public final void updateTickerBox(int unitTime) {
        mTickerTextTimer += unitTime;
        // The text is measured on the first update after it is set.
        if (mTickerTextLength == TEXT_WIDTH_NOT_SET) {
            mTickerTextLength = GameEngine.smTextImageFont.stringWidth(mTickerText);
        }
        // Most negative offset allowed; e.g. width 240, text 300, bound offset 30 gives
        // 240-300-4-30 = -94.
        int rightBound = mContainerWidth - mTickerTextLength - 4 - mBoundOffset;
       
        mTickerScrollingTimer -= unitTime;
        
        // Steps once per elapsed pixel interval, so a long unitTime moves several pixels in one
        // call.
        while(mTickerScrollingTimer < 0) {
            mTickerScrollingOffset += mTickerScrollingLeft ? -1 : 1;

            // Hitting either end clamps the offset, adds the stop pause and reverses direction.
            if (mTickerScrollingOffset  > 4) {
                mTickerScrollingOffset = 4;
                mTickerScrollingTimer += TICKER_SCROLL_STOP_TIME;
                mTickerScrollingLeft = true;
            }
            else if (mTickerScrollingOffset  < rightBound) {
                mTickerScrollingOffset = rightBound;
                mTickerScrollingTimer += TICKER_SCROLL_STOP_TIME;
                mTickerScrollingLeft = false;
            }
            
            // Each step refills the countdown, so the loop always ends.
            mTickerScrollingTimer += TICKER_SCROLL_TIME_PER_PIXEL;
        }
    }
}
