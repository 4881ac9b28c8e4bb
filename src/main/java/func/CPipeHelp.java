/*
 * Keeps a timestamp, in whole seconds since the epoch, in a file under the working folder's soft
 * directory. Write stores Now(), and Read parses the value back so that a caller can compare it
 * with Now().
 */
package func;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

import txt.CTxtHelp;

// SuperBox's heartbeat: the time, in seconds, that it last stored in soft/heartbeat.txt
public class CPipeHelp
{
	public static long outTime = 60;
	static File heartbeatFile = new File(System.getProperty("user.dir") + File.separator + "soft" + File.separator + "heartbeat.txt");

	public static long Now()
	{
		return System.currentTimeMillis() / 1000;
	}

	public static long Read()
	{
		try
		{
			// The trim drops a trailing newline or spaces that would otherwise make parseLong
			// throw.
			return Long.parseLong(FileUtils.readFileToString(heartbeatFile, "UTF-8").trim());
		}
		catch (IOException | NumberFormatException ex)
		{
			// A missing, unreadable or non-numeric file reads as 0, which lies far before any
			// Now().
			return 0;
		}
	}

	public static void Write()
	{
		try
		{
			FileUtils.writeStringToFile(heartbeatFile, String.valueOf(Now()), "UTF-8");
		}
		catch (IOException ex)
		{
			CTxtHelp.AppendLog("[Error] CPipeHelp.Write:" + ex.getMessage());
		}
	}
}
