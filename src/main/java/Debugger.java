/**
 * Debug log of level loading. The shipped build's calls did nothing, so this prints nothing.
 */
public class Debugger
{
	public static void verbose(String aText)
	{
	}
}
