package watchdog;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

// BeginForm's step thread runs on until the JVM ends: surefire gives this class a JVM of its own
public class StartTest
{
	@After
	public void tearDown()
	{
		TestBox.endProcesses();
	}

	@Test
	public void startLogsAndStepsOnItsOwnThread() throws Exception
	{
		TestBox.reset();
		frmStep form = new frmStep();
		form.BeginForm();
		CProcessMgr.getInstance().startProcess_Teamview();

		// BeginForm stores the form as MainHandle and detects the system, which this test expects
		// to be Linux.
		assertSame(form, CDataMgr.getInstance().MainHandle);
		assertEquals(CDataMgr.SystemType.LINUX, CDataMgr.getInstance().ESystemType);
		// The first line carries AppendLog's date and time stamp.
		assertTrue(TestBox.log().matches("(?s)\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d \\[Info\\] WatchDog Run \\.\\.\\..*"));
		// the thread's first step, in a box without soft/AppConfig.txt
		TestBox.waitFor(() -> TestBox.log().contains("配置文件不存在") && TestBox.log().contains("远程升级失败"));
	}
}
