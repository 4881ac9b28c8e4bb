/*
 * Runs frmStep's StepProcess directly on a form whose step thread is never started, with CDataMgr
 * prepared the way BeginForm prepares it, and clicks its private buttons through reflection. The
 * tests cover starting a built soft/SuperBox.jar and starting it again after it is killed, pausing
 * the steps with btnAction, and starting DeviceTest.sh only after the right password.
 */
package watchdog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

// the steps that BeginForm's thread takes, and the buttons, on a form whose thread is not started
public class frmStepTest
{
	frmStep form;

	@Before
	public void setUp() throws Exception
	{
		TestBox.reset();
		form = new frmStep();
		CDataMgr.getInstance().MainHandle = form;
		CDataMgr.getInstance().GetSystemType();
	}

	@After
	public void tearDown()
	{
		TestBox.endProcesses();
	}

	@Test
	public void stepsStartSuperBoxAndStartItAgainWhenItIsGone() throws Exception
	{
		buildSuperBox();
		form.StepProcess();
		assertEquals(1, form.m_iStep);
		TestBox.waitFor(() -> CProcessMgr.getInstance().IsRun());
		// The file appears only after the 1 MiB write returns, and that requires the child's
		// standard output to be read or redirected rather than left to fill a pipe.
		TestBox.waitFor(() -> new File("soft/SuperBox_printed.txt").exists());
		CProcessMgr.getInstance().Watch();
		// Watch runs while SuperBox is alive, and exactly one child still has SuperBox.jar on its
		// command line.
		assertEquals(1, ProcessHandle.current().children().filter(p -> p.info().commandLine().orElse("").contains("SuperBox.jar")).count());

		// While SuperBox runs, another step keeps m_iStep at 1.
		form.StepProcess();
		assertEquals(1, form.m_iStep);
		TestBox.endProcesses();
		TestBox.waitFor(() -> !CProcessMgr.getInstance().IsRun());
		// Once the process is gone, one step sets m_iStep to 0, and the next step starts SuperBox
		// again.
		form.StepProcess();
		assertEquals(0, form.m_iStep);
		form.StepProcess();
		TestBox.waitFor(() -> CProcessMgr.getInstance().IsRun());
	}

	@Test
	public void stopPausesTheWatchUntilPressedAgain() throws Exception
	{
		AbstractButton btnAction = (AbstractButton) field("btnAction");
		form.m_iStep = 1;

		// After the first click, StepProcess leaves m_iStep at 1. After the second click, with no
		// SuperBox running, the step sets m_iStep back to 0.
		btnAction.doClick();
		assertEquals("开启", btnAction.getText());
		form.StepProcess();
		assertEquals(1, form.m_iStep);

		btnAction.doClick();
		assertEquals("停止", btnAction.getText());
		form.StepProcess();
		assertEquals(0, form.m_iStep);
	}

	@Test
	public void deviceTestStartsOnlyWithPassword() throws Exception
	{
		// The script sits in the working folder and appends to DeviceTest.txt, so that file shows
		// the script ran.
		File script = new File("DeviceTest.sh");
		File started = new File("DeviceTest.txt");
		FileUtils.writeStringToFile(script, "#!/bin/sh\necho started >> DeviceTest.txt\n", "UTF-8");
		script.setExecutable(true);
		started.delete();
		JTextField txtPwd = (JTextField) field("txtPwd");
		JLabel lblMsg = (JLabel) field("lblMsg");

		// The lower-case password is rejected and the upper-case one with spaces around it is
		// accepted. The field is cleared in both cases.
		txtPwd.setText("superbox");
		((AbstractButton) field("btnDeviceTest")).doClick();
		assertEquals("密码错误", lblMsg.getText());
		assertEquals("", txtPwd.getText());

		txtPwd.setText(" SUPER ");
		((AbstractButton) field("btnDeviceTest")).doClick();
		assertEquals("正在开启测试程序", lblMsg.getText());
		assertEquals("", txtPwd.getText());
		TestBox.waitFor(() -> started.exists());
	}

	Object field(String name) throws Exception
	{
		// setAccessible is needed because the form's buttons, fields and labels are private.
		Field field = frmStep.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(form);
	}

	// soft/SuperBox.jar, which runs SuperBox below until it is ended
	static void buildSuperBox() throws Exception
	{
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, SuperBox.class.getName());
		// The jar holds only the compiled nested class. The relative resource name resolves inside
		// this class's watchdog package.
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream("soft/SuperBox.jar"), manifest);
			InputStream bytes = SuperBox.class.getResourceAsStream("frmStepTest$SuperBox.class"))
		{
			jar.putNextEntry(new JarEntry("watchdog/frmStepTest$SuperBox.class"));
			bytes.transferTo(jar);
		}
	}

	public static class SuperBox
	{
		public static void main(String[] args) throws Exception
		{
			// 1 << 20 is 1,048,576 spaces.
			System.out.print(" ".repeat(1 << 20)); // more than a pipe holds
			new File("soft/SuperBox_printed.txt").createNewFile();
			// Sleeps until the process is killed, so IsRun stays true until the test ends it.
			Thread.sleep(Long.MAX_VALUE);
		}
	}
}
