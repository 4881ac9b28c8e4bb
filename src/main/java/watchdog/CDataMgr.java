/*
 * Keeps shared settings in one lazily built instance: the window that other managers send status
 * titles to, and the detected operating system.
 */
package watchdog;

public class CDataMgr 
{
	public frmStep MainHandle;
	
	private static class DataMgrStoreHolder {  
        static CDataMgr instance = new CDataMgr();  
    }  
	      
    public static CDataMgr getInstance() {  
        return DataMgrStoreHolder.instance;  
    }
	
	public String VerSion = "1.0.0.1";
	
	/**
	 * Until this runs ESystemType stays WINDOW; an os.name starting with Windows, in any case,
	 * gives WINDOW and anything else gives LINUX.
	 */
	public void GetSystemType()
    {
    	String osName = System.getProperty("os.name");  
    	if( osName.matches("^(?i)Windows.*$") ) 
        {  
    		ESystemType = SystemType.WINDOW;
        }  
        else  
        {  
        	ESystemType = SystemType.LINUX;
        }
    }
    
    enum SystemType
    {
    	WINDOW,
    	LINUX
    };
    public SystemType ESystemType = SystemType.WINDOW;
}
