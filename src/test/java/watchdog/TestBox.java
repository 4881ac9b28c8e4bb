/*
 * Gives each test empty soft and log folders under the working folder and reads back everything
 * AppendLog wrote. It also polls for conditions that other threads or child processes make true,
 * and kills every process a test started.
 */
package watchdog;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;

import static org.junit.Assert.assertTrue;

// the box's folder in tests: the working folder that surefire gives each test JVM, under target/
class TestBox
{
	static void reset() throws IOException
	{
		// Deleting the log folder means log() then sees only lines written after this reset.
		FileUtils.deleteDirectory(new File("soft"));
		FileUtils.deleteDirectory(new File("log"));
		new File("soft").mkdirs();
	}

	static String log()
	{
		String text = "";
		File[] files = new File("log").listFiles();
		// listFiles returns null while the log folder does not exist, and the loop then leaves the
		// text empty.
		for (int i = 0; files != null && i < files.length; i++)
		{
			try
			{
				text += FileUtils.readFileToString(files[i], "UTF-8");
			}
			catch (IOException ex) {}
		}
		return text;
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// Polls every 100 ms for up to 10 seconds. The assert checks the condition once more, so a
		// condition still false at the deadline fails the test.
		long overtime = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < overtime)
		{
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	static void endProcesses()
	{
		// Kills children and their descendants, such as a started SuperBox.jar or script, so none
		// of them outlives the test.
		ProcessHandle.current().descendants().forEach(ProcessHandle::destroyForcibly);
	}
}
