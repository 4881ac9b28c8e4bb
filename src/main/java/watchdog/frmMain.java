/*
 * Opens the watchdog window on the Swing event thread, with a frmStep panel inside it. It shows
 * the frame, then calls BeginForm and CProcessMgr's startProcess_Teamview.
 */
package watchdog;

public class frmMain extends javax.swing.JFrame
{
	public frmMain()
	{
		setTitle("WatchDog");
		setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
	}

	public static void main(String args[])
	{
		java.awt.EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				frmMain frm = new frmMain();
				frmStep step = new frmStep();
				frm.add(step);
				frm.pack();
				frm.setVisible(true);
				step.BeginForm();
				CProcessMgr.getInstance().startProcess_Teamview();
			}
		});
	}
}
