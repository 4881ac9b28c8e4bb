/*
 * Keeps the SuperBox service running and launches helper programs. Watch asks IsRun, which goes
 * through findProcess to the search for the system type held in CDataMgr, and starts SuperBox only
 * when that search reports 0. On Windows the search also checks the CPipeHelp time and kills a
 * found process whose last time is older than outTime, so Watch starts a fresh one in the same
 * call. Start and kill requests do not wait for the program, and launch errors are ignored.
 */
package watchdog;

import func.CPipeHelp;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import txt.CTxtHelp;

public class CProcessMgr
{
	private static class ProcessMgrStoreHolder 
	{  
		static CProcessMgr instance = new CProcessMgr();  
	}  
	      
	public static CProcessMgr getInstance() {  
        return ProcessMgrStoreHolder.instance;  
    }
	
	/**
	 * This path is relative to the working directory: the Linux launcher uses it as is, while
	 * DeviceTest on Windows puts user.dir in front of it.
	 */
	static String appFolder = "soft" + File.separator;
	static String appSuperBox_Window = "SuperBox_Service.bat";
	static String appSuperBox_Linux = "SuperBox.jar";
	static String appDeviceTest = "DeviceTest.jar";

	public void Watch()
	{
		if(!IsRun())
		{
			startProcess_SuperBox();
		}
	}
	
	/**
	 * Any nonzero result counts as running, including -1 for a failed search, so Watch starts
	 * nothing in that case.
	 */
	public boolean IsRun()
	{
		if( 0 == findProcess() )
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Only the Windows search fills this list; it is cleared on each call and holds at most one
	 * pid because the scan stops at the first match.
	 */
	static List<Long> lstPid = new ArrayList<Long>();
	/**
	 *
	 *<p>Title: findProcess</p>
	 *<p>Description: 0:未启动;1:已启动;-1:异常</p>
	 */
	long findProcess()
	{
		long ret = 0;
		switch(CDataMgr.getInstance().ESystemType)
		{
		case WINDOW:
			// Windows passes the name without the .bat suffix; the search looks for '=' followed
			// by that name anywhere in a tasklist /v line, compared without case.
			ret = findProcess_Window("SuperBox_Service");
			break;
		case LINUX:
			ret = findProcess_Linux(appSuperBox_Linux);
			break;
		}
		return ret;
	}
	
	long findProcess_Window(String processName)
	{
		boolean exists = false;
		long ret = 0;
		lstPid.clear();
        try 
        {
            String cmd = "tasklist /v";
            Process p = Runtime.getRuntime().exec(cmd);
            String line = null;
            // The tasklist output is decoded as GBK.
            BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream(), "gbk"));
            while ((line = br.readLine()) != null) 
            {
                if ( line.toLowerCase().contains("="+processName.toLowerCase()) ) 
                {
                	exists = true;
                	// The pid is the text before ' Console' with cmd.exe blanked out, so 'cmd.exe
                	// 4312 Console ...' becomes '4312'. If ' Console' is missing or the rest is
                	// not a number, the exception makes the method return -1.
                	int end = line.indexOf(" Console");
                	String temp = line.substring(0,end);
                	temp = temp.replace("cmd.exe", " ");
                	temp = temp.trim();
                	lstPid.add(Long.valueOf(temp));
                    break;
                }
            }
            try {br.close();}catch(Exception e){}  
            
            if( exists )
			{
				// kill the process when its heartbeat has timed out
				long lastTime = CPipeHelp.Read();
				// A last time of 0 counts as alive; otherwise the process is alive while Now minus
				// the last time is at most outTime.
				if( 0 == lastTime 
						|| CPipeHelp.Now() - lastTime <= CPipeHelp.outTime )
				{
					ret = 1;
				}
				else
				{
					for(int i=0;i<lstPid.size();i++)
					{
						killProcess_SuperBox_Window(lstPid.get(i));
					}
					ret = 0;
					// After the kill, CPipeHelp.Write is called and 0 is returned, so Watch
					// restarts SuperBox right away.
					CPipeHelp.Write();
				}
			}
           return ret;
        } 
        catch (Exception ex) 
        {
            return -1;
        }
	}
	
	long findProcess_Linux(String processName)
	{
		long ret = 0;
		 //使用ps命令，执行结果用p对象接受
        Process p = null;
        try 
        {
            p = Runtime.getRuntime().exec("ps -ef");
        } 
        catch (IOException ex) 
        {
            return -1;
        }
        //读取流
        String line = null;
        BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
        try 
        {
            // Any ps line that contains SuperBox.jar, compared without case, counts as a match; a
            // read error keeps the result found so far.
            while ((line = br.readLine()) != null) 
            {
                //判断该行是否包含指定进程，包含的话，说明进程存在
                if ( line.toLowerCase().contains(processName.toLowerCase()) ) 
                {
                	ret = 1;
                    break;
                }
            }
        } 
        catch (IOException e) 
        {
            
        }
        try {br.close();}catch(Exception e){}  
        return ret;
	}
	
	void startProcess_SuperBox()
	{
		switch(CDataMgr.getInstance().ESystemType)
		{
		case WINDOW:
			startProcess_SuperBox_Window();
			break;
		case LINUX:
			startProcess_SuperBox_Linux();
			break;
		}
	}
	
	void startProcess_SuperBox_Window()
	{
		CTxtHelp.AppendLog("[Info] SuperBox Run ...");
		try 
		{
			// cmd /c start launches the bat from user.dir without waiting for it to finish.
			Runtime.getRuntime().exec("cmd /c start " + System.getProperty("user.dir") + File.separator + appSuperBox_Window);
        } 
        catch (Exception ex) 
        {
        }
	}
	
	void killProcess_SuperBox_Window(long pid)
	{
		try 
		{
			Runtime.getRuntime().exec("taskkill /pid " + pid);
        } 
        catch (Exception ex) 
        {
        }
	}
	
	void startProcess_SuperBox_Linux()
	{
		CTxtHelp.AppendLog("[Info] SuperBox Run ...");
		try 
		{
			// Output is discarded and a launch failure is dropped silently; the jar path is
			// relative to the working directory.
			new ProcessBuilder("java", "-Dfile.encoding=UTF-8", "-jar", appFolder + appSuperBox_Linux).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        } 
        catch (IOException ex) 
        {
            return;
        }
	}

	public void startProcess_DeviceTest()
	{
		switch(CDataMgr.getInstance().ESystemType)
		{
		case WINDOW:
			try 
			{
				new ProcessBuilder("java", "-Dfile.encoding=UTF-8", "-jar", System.getProperty("user.dir") + File.separator + appFolder + appDeviceTest).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
	        } 
			catch (IOException ex) 
			{
	            return;
	        }
			
			break;
		case LINUX:
			try 
			{
				// On Linux the script is looked up in the current working directory.
				new ProcessBuilder("./DeviceTest.sh").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
	        } 
	        catch (IOException ex) 
	        {
	            return;
	        }
			
			break;
		}
	}
	
	void startProcess_Teamview()
	{
		// Only Linux launches anything; the Windows case does nothing.
		switch(CDataMgr.getInstance().ESystemType)
		{
		case LINUX:
			startProcess_Teamview_Linux();
			break;
		case WINDOW:

			break;
		}
	}

	void startProcess_Teamview_Linux()
	{
		// The system type is checked again here, so a direct call on Windows does nothing.
		switch(CDataMgr.getInstance().ESystemType)
		{
		case LINUX:
			try 
			{
				new ProcessBuilder("/opt/teamviewer9/tv_bin/script/teamviewer").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
	        } 
	        catch (IOException ex) 
	        {
	            return;
	        }
			break;
		}
	}

}
