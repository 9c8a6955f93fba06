/*
 * Downloads a remote file into the cache directory as a scheduled task, then registers it with
 * RemoteFilesCache under a time-based name. The params come from buildParams and hold the URL and
 * an error counter. When an attempt fails, run writes the new counter back into the params array,
 * so the next scheduled run sees it. Setting the task's period to zero makes ScheduleTask remove
 * the task. That happens after a successful download, a bad URL, missing params or the third
 * failure. With no connection nothing changes and the task keeps its schedule.
 */
package com.caldalio.umabase.tasks;

import com.caldalio.umabase.managers.service.PersistenceManager;
import com.caldalio.umabase.services.ControllerService;
import com.caldalio.umabase.util.Debug;
import com.caldalio.umabase.util.NetUtils;
import com.caldalio.umabase.util.RemoteFilesCache;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

public class FileDownloadTask implements ServiceRunnable
{
	public static final String TASK_PREFIX="fileDwld:";
	
	private static final int MAX_DOWNLOAD_ERRORS=3;
	private static final int BUFFER_SIZE=4096;
	
	@Override
	public String run(ControllerService service,String[] params,ScheduleTask task)
	{
		// Offline runs return without touching params or the period, so they do not count as
		// failures.
		if(NetUtils.IsThereInternetConnection(service))//we have internet connection, download file
		{
			if(params!=null && params.length>1)
			{
				//1st argument is the remote path, the 2nd args is the errors
				String remotePath=params[0];
				int errorCount=0;
				
				// A non-numeric counter falls back to zero.
				try {
					errorCount=Integer.parseInt(params[1]);
				} catch (Exception e) {
				}
				URL url=null;
				try {
					url=new URL(remotePath);
				} catch (Exception e) {
					Debug.e("Bad URL for file ["+remotePath+"]. Skipping download",e);
					url=null;
				}
				if(url!=null)
				{
					try {
						Debug.i("Downloading...");
						File targetFile=new File(PersistenceManager.getCacheDirectory(service), _getFilePart(url.getFile()));
						if( targetFile.exists() )
						{
							targetFile.delete();
						}
						targetFile.createNewFile();
						
						BufferedInputStream bis=null;
						FileOutputStream fis=null;
						try{
							bis=new BufferedInputStream (url.openStream());
							fis=new FileOutputStream(targetFile);
							byte buffer[]=new byte[BUFFER_SIZE];
							int readed=0;
							// Copies in 4096-byte chunks until read returns -1 at the end of the
							// stream.
							while ( (readed=bis.read(buffer, 0, BUFFER_SIZE)) > 0)
							{
								fis.write(buffer, 0, readed);
							}
						}
						finally
						{
							if(bis!=null)
							{
								bis.close();
							}
							if(fis!=null)
							{
								fis.close();
							}
						}
						//we got it download, rename it
						File newName=new File(PersistenceManager.getCacheDirectory(service), System.currentTimeMillis()+"."+_getExtension(targetFile.getName()));
						Debug.i("Downloaded");
						// The cache is told about the file only when the rename succeeds. The task
						// is ended either way.
						if(targetFile.renameTo(newName))
						{
							RemoteFilesCache.getInstance(service).imageDownloaded(remotePath, newName.getAbsolutePath());
						}
						task.setLaunchEachMS(0);//no tocarlo mas
					} catch (Exception e) {
						//error
						Debug.e("Error downloading file at ["+remotePath+"]"+e);
						// The counter starts at 0 from buildParams. Failures store 1 and then 2,
						// and the third failure reaches 3 and stops the task, so there are at most
						// three online attempts.
						errorCount++;
						if(errorCount>=MAX_DOWNLOAD_ERRORS)
						{
							//stop trying
							task.setLaunchEachMS(0);//no tocarlo mas
						}
						else
						{
							params[1]=Integer.toString(errorCount);
						}
					}
				}
				else
				{
					task.setLaunchEachMS(0);//no tocarlo mas
				}
			}
			else
			{
				task.setLaunchEachMS(0);//no tocarlo mas
			}
		}
		return null;
	}
	
	/**
	 * Obtiene la parte del fila deseada
	 */
	private String _getFilePart(String file)
	{
		String ret;
		// Keeps the text after the last slash; without a slash the whole string is returned.
		int pos=file.lastIndexOf("/");
		if(pos>=0)
		{
			ret=file.substring(pos+1);
		}
		else
		{
			ret=file;
		}
		return ret;
	}
	
	/**
	 * Obtiene la extension del nombre
	 */
	private String _getExtension(String file)
	{
		String ret;
		// Takes the text after the last dot. With no dot the whole name is returned, so a file
		// named data yields data.
		int pos=file.lastIndexOf(".");
		if(pos>=0)
		{
			ret=file.substring(pos+1);
		}
		else
		{
			ret=file;
		}
		return ret;
	}
	
	/**
	 * Builds the two-element array that run expects, with the error counter starting at zero.
	 */
	public static String[] buildParams(String filePath)
	{
		String[] ret=new String[]{
				filePath,
				"0"
		};
		return ret;
	}

	/**
	 * Nothing is interrupted: a download in progress keeps running.
	 */
	@Override
	public void cancel() 
	{
	}
}
