/*
 * Updates the soft folder from a remote server. Check reads the AppConfig.txt ini, asks the REST
 * Download service for the newest version row for the configured Company, and compares that
 * version with the local four-part version. When the server version is newer, downloadFromUrl
 * fetches the package on a worker thread, which also sets fileName, and UnPackFileBag then
 * extracts that same file. The new version is written back to the ini only when both steps
 * succeed. Status goes to MainHandle titles and the log, so CDataMgr.MainHandle must be set before
 * Check.
 */
package watchdog;

import com.nikhaldimann.inieditor.IniEditor;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.sf.json.JSONArray;

import org.apache.commons.io.FileUtils;

import rest.CRestHelper;

import txt.CTxtHelp;

public class CUpdateMgr
{
	private static class UpdateMgrStoreHolder {  
        static CUpdateMgr instance = new CUpdateMgr();  
    }  
	      
    public static CUpdateMgr getInstance() {  
        return UpdateMgrStoreHolder.instance;  
    }
	
    static String dataDir = System.getProperty("user.dir") + File.separator + "soft" + File.separator;
    String iniFileName = "AppConfig.txt";
    /**
     * This editor is reloaded from disk on every Check before any key is read.
     */
    IniEditor instance_ini = new IniEditor();
    
    /**
     * Returns false only when the config file is missing or cannot be loaded, or RestPort is not
     * an integer; a missing server row, a version without a dot, or a failed download or unpack
     * still returns true.
     */
    public boolean Check()
    {
    	try
    	{
    		File inifile = new File(dataDir + iniFileName);
    		if (!inifile.exists()) 
            {
            	CDataMgr.getInstance().MainHandle.SetTitle("配置文件不存在:"+iniFileName);
                return false;
            }
    		
    		instance_ini.load(inifile);
    	}
    	catch (IOException ex)
    	{
    		CDataMgr.getInstance().MainHandle.SetTitle("配置文件加载出错1:"+iniFileName+",err:"+ex.getMessage());
    		return false;
    	}
    	
    	String ServerIp = "";
    	String Version = "";
    	int RestPort = 0;
    	String RestUrl_GetDataTable = "";
    	String strSql = "";
    	String DeviceID = "";
    	String Company = "";
    	
    	try
    	{
    		ServerIp = instance_ini.get("SystemParam", "ServerIp");
        	Version = instance_ini.get("SystemParam", "Version");
        	RestPort = Integer.parseInt(instance_ini.get("SystemParam", "RestPort"));
        	String urlBase = "http://" + ServerIp + ":" + RestPort + "/ApiService/";
            RestUrl_GetDataTable = urlBase + "Download";
            
            DeviceID = instance_ini.get("Deviceparam", "DeviceID");
            Company = instance_ini.get("Deviceparam", "Company");
    	}
    	catch (NumberFormatException ex)
    	{
    		CDataMgr.getInstance().MainHandle.SetTitle("配置文件加载出错2:"+iniFileName+",err:"+ex.getMessage());
    		return false;
    	}

    	// Single quotes in Company are doubled so the value stays inside the SQL string literal;
    	// only the first returned row is used.
    	strSql = "select fs_VerSion,fs_UpdateFilePath from tb_Version where fi_Type='" + String.valueOf(Company).replace("'", "''") + "'";
        JSONArray jsonArr = CRestHelper.GetDataTable(RestUrl_GetDataTable, strSql);
        if (null == jsonArr || 0 == jsonArr.size()) 
        {
        	CTxtHelp.AppendLog("服务端升级配置错误--查无该公司编号");
        	return true;
        }
        String strVerNew = jsonArr.getJSONObject(0).getString("fs_VerSion");
        String strVerPath = jsonArr.getJSONObject(0).getString("fs_UpdateFilePath");
        
        if( !strVerNew.contains(".") )
        {
        	CTxtHelp.AppendLog("服务端升级配置错误--版本号命名错误");
        	return true;
        }
        // Both versions need at least four dot-separated integer parts; any parts beyond the
        // fourth are ignored.
        String[] arrNew = strVerNew.split("\\.");
        int[] iVerNew = { Integer.parseInt(arrNew[0]), Integer.parseInt(arrNew[1]), Integer.parseInt(arrNew[2]), Integer.parseInt(arrNew[3]) };

        if( !Version.contains(".") )
        {
        	CTxtHelp.AppendLog("终端配置文件错误--版本号命名错误");
        	return true;
        }
        String[] arrLocal = Version.split("\\.");
        int[] iVerLocal = { Integer.parseInt(arrLocal[0]), Integer.parseInt(arrLocal[1]), Integer.parseInt(arrLocal[2]), Integer.parseInt(arrLocal[3]) };
        
        CTxtHelp.AppendLog("[Info] 当前版本:" + Version + ",最新版本:" + strVerNew);
       
        if (Arrays.compare(iVerLocal, iVerNew) < 0)
        {
            CTxtHelp.AppendLog("[Info] 检测到新版本程序,开始升级...");
            if (downloadFromUrl(strVerPath) && UnPackFileBag()) 
            {
                CTxtHelp.AppendLog("[Info] 新版本写入:" + strVerNew);
	            //设置最新版本号
	            instance_ini.set("SystemParam", "Version", strVerNew);
	            try
	            {
	            	// A save error is only logged, so the next Check still sees the old version
	            	// and downloads the package again.
	            	instance_ini.save(new File(dataDir + iniFileName));
	            }
	            catch (IOException ex) 
	            {
	            	CTxtHelp.AppendLog("[Error] [CSystemDAO]<SetIni>:"+ex.getMessage());
		        }
            }
        }
        else
        {
            CDataMgr.getInstance().MainHandle.SetTitle("跳过远程升级");
        }

        return true;
    }
    
    /**
     * The worker thread writes this flag and the calling thread polls it; it is reset to false
     * before every download.
     */
    boolean downResult = false;
    boolean downloadFromUrl(String url) 
    {
    	CDataMgr.getInstance().MainHandle.SetTitle("下载中");
    	downResult = false;
    	new Thread(new Runnable() 
		{
    		@Override
			public void run() 
			{
				try 
				{
					URL httpurl = new URL(url);
			        // The name goes into the shared fileName field, which UnPackFileBag and unZip
			        // read afterwards.
			        fileName = getFileNameFromUrl(url);
		            File f = new File(dataDir+fileName);
		            FileUtils.copyURLToFile(httpurl, f);
		            downResult = true;
				} 
				catch (Exception ex) 
				{
					CDataMgr.getInstance().MainHandle.SetTitle("下载失败,err:"+ex.getMessage());
	            }
			}
		}).start();
    	
    	// wait at most 5 minutes for the download to finish
    	long overtime = System.currentTimeMillis() + 5*60*1000;
    	// Polls once per second; after the deadline the method returns false even if the worker
    	// has not finished.
    	while(System.currentTimeMillis() <= overtime)
    	{
    		if( downResult ) break;
    		try 
    		{
				Thread.sleep(1000);
			} catch (InterruptedException e) {}
    	}
    	
    	if( downResult )
    	{
    		CDataMgr.getInstance().MainHandle.SetTitle("下载完成!");
        }
        else
        {
        	CDataMgr.getInstance().MainHandle.SetTitle("下载失败!");
        }
    	return downResult;
    }
    
    String fileName;
    String getFileNameFromUrl(String url)
    {
        String name = Long.toString(System.currentTimeMillis()) + ".X";
        int index = url.lastIndexOf("/");
        if (index > 0) 
        {
            name = url.substring(index + 1);
            if (name.trim().length() > 0) 
            {
                return name;
            }
        }
        return name;
    }

    boolean UnPackFileBag()
    {
    	CDataMgr.getInstance().MainHandle.SetTitle("解压中");
    	boolean unzipResult = false;
        switch (CDataMgr.getInstance().ESystemType) 
        {
		case LINUX:
			try 
			{
				// The unzip tool with -o overwrites existing files without prompting, and success
				// means exit code 0; these paths are relative to the working directory, not to
				// dataDir.
				unzipResult = 0 == new ProcessBuilder("unzip", "-o", "soft/" + fileName, "-d", "soft/").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
			} 
			catch (IOException | InterruptedException e) 
			{
				CTxtHelp.AppendLog("[Error] unzip:"+e.getMessage());
			}
			break;
		case WINDOW:
			unzipResult = unZip();
			break;
		}
        CDataMgr.getInstance().MainHandle.SetTitle(unzipResult ? "解压完成!" : "解压失败!");
        return unzipResult;
    }
    
    boolean unZip()
	{
    	try 
		{
    		ZipInputStream zin = new ZipInputStream(new FileInputStream(dataDir + fileName));
			ZipEntry entry;  
			while ((entry = zin.getNextEntry()) != null) 
			{  
				// Any entry whose resolved path falls outside dataDir, such as ../x, stops the
				// whole extraction with an IOException.
				if (!new File(dataDir, entry.getName()).getCanonicalPath().startsWith(new File(dataDir).getCanonicalPath() + File.separator))
				{
					throw new IOException("entry outside the folder:" + entry.getName());
				}
				if (entry.isDirectory()) 
		        {
		        	File directory = new File(dataDir,entry.getName());  
				    if(!directory.exists())
				    {
				    	// If a directory cannot be created, the whole JVM exits with status 0.
				    	if(!directory.mkdirs())   System.exit(0);
				    }
				    zin.closeEntry();  
				}
				else 
				{  
					// Files are written to dataDir plus the entry path and overwrite existing
					// files. Parent folders are not created here, so a directory entry must come
					// before the files inside it, or the write fails.
					File myFile = new File(entry.getName());  
					FileOutputStream fout = new FileOutputStream(dataDir+myFile.getPath());  
					DataOutputStream dout = new DataOutputStream(fout);  
					byte[] b = new byte[1024];  
					int len = 0;  
					while ((len = zin.read(b)) != -1) 
					{  
						dout.write(b, 0, len);  
					}  
					dout.close();  
					fout.close();  
					zin.closeEntry();  
				}
			}
			// Reached only after every entry has been written; on an IOException the files already
			// extracted stay in place and false is returned.
			return true;
		} 
    	catch (IOException e) 
		{
			CTxtHelp.AppendLog("[Error] unZip:"+e.getMessage());
			return false;
		}
	}
}
