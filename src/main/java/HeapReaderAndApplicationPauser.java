/**
 * Reports paused only while the static flow state equals 2; that state starts at 1.
 */
public class HeapReaderAndApplicationPauser
{
	private static final int[] HEAP_CHECK_CODE = new int[] { 0x34, 0x33, 0x32, 0x37 };
	
	private static int flowState = 1;
	private static int previousState = -1;
	private static int fpsDataCount = 1;

	public static boolean isPaused()
	{
		return flowState == 2;
	}
	
}
