/*
 * Appends lines to one log file per day under the working folder's log directory, and echoes each
 * line to standard output.
 */
package txt;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;

public class CTxtHelp
{
	static String logDir = System.getProperty("user.dir") + File.separator + "log" + File.separator;

	// one log file a day under log/, every line with its date and time
	public static synchronized void AppendLog(String msg)
	{
		// Both formats use this one Date, so a line written at midnight is stamped with the same
		// day as the file it goes into.
		Date now = new Date();
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now) + " " + msg;
		System.out.println(line);
		try
		{
			FileUtils.writeStringToFile(new File(logDir + new SimpleDateFormat("yyyyMMdd").format(now) + ".log"), line + System.lineSeparator(), "UTF-8", true);
		}
		catch (IOException ex)
		{
			// If the file cannot be written, the line still reaches standard output through the
			// println above.
			System.out.println("[Error] AppendLog:" + ex.getMessage());
		}
	}
}
