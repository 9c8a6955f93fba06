/*
 * Work run by ScheduleTask; run returns null on success, else error text.
 */
package com.caldalio.umabase.tasks;

import com.caldalio.umabase.services.ControllerService;

public interface ServiceRunnable 
{
	public String run(ControllerService controller,String[] params,ScheduleTask task);
	
	public void cancel();
}
