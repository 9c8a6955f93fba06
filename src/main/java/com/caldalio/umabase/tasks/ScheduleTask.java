/*
 * A TimerTask that wraps a ServiceRunnable, created by reflection from a class name, and records
 * the outcome of each run. run notifies ScheduleManager at start and end and stores the launch
 * time and result. It then either persists the task with its next launch time or removes the task
 * when its period is zero or less. params must be set through setParams before running. The
 * runnable receives them together with this task, so it can change the task's period.
 */
package com.caldalio.umabase.tasks;

import android.content.Context;

import com.caldalio.umabase.R;
import com.caldalio.umabase.managers.service.ScheduleManager;
import com.caldalio.umabase.util.Debug;

import java.util.Arrays;
import java.util.TimerTask;

public class ScheduleTask extends TimerTask
{
	private final String id;
	private ServiceRunnable runnable;
	private final String runnableClass;
	private long nextLaunch;
	/**
	 * Period between runs in milliseconds. If it is zero or negative after a run, the task is
	 * removed.
	 */
	private long launchEachMS;
	private long lastLaunch;
	private String lastResult;
	private final Context context;
	private String[] params;
	
	/**
	 * The named class must implement ServiceRunnable and have a public no-argument constructor;
	 * otherwise an exception propagates and no task is built.
	 */
	public ScheduleTask(String id,String runnableClassName,long lastLaunch,long nextLaunch,long launchEachMS,String lastResult,Context context) throws ClassNotFoundException, IllegalAccessException, InstantiationException
	{
		super();
		this.id=id;
		this.runnableClass=runnableClassName;
		this.lastLaunch=lastLaunch;
		this.nextLaunch=nextLaunch;
		this.launchEachMS=launchEachMS;
		this.lastResult=lastResult;
		this.context=context;
		Class<?> c=Class.forName(runnableClassName);
		if(c!=null)
		{
			runnable=(ServiceRunnable)c.newInstance();
		}
	}
	
	@Override
	public void run() 
	{
		Debug.i("Running schedule task ["+this.id+"]...");
		String result;
		ScheduleManager._fireTaskStart(this);
		try
		{
			// A thrown error is turned into a message and treated like an error result, so the
			// task is still rescheduled or removed afterwards.
			result=this.runnable.run(ScheduleManager.getService(), this.params, this);
			if(result==null)
			{
				Debug.i("Task ["+this.id+"] executed OK");
			}
			else
			{
				Debug.e("Task ["+this.id+"] executed with ERROR [" + result + "]");
			}
		}
		catch(Throwable e)
		{
			Debug.e("Error while executing task["+this.id+"]", e);
			try {
				result=ScheduleManager.getService().getString(R.string.schedule_errorExecutingTask);
			} catch (Throwable e2) {
				// Used when even the string resource lookup fails.
				result="Unable to complete the scheduled task";
			}
		}
		this.lastLaunch=System.currentTimeMillis();
		this.lastResult=result;
		// Checked after the runnable returns, so a runnable that sets the period to 0 removes its
		// own task here. Example: lastLaunch 10000 and period 60000 give nextLaunch 70000.
		if(this.launchEachMS>0)
		{
			this.nextLaunch=lastLaunch+launchEachMS;
			ScheduleManager._persistenceSaveTask(this, this.context);
		}
		else
		{
			//remove the task forever
			ScheduleManager.remove(this.id, true,this.context);
		}
		ScheduleManager._fireTaskEnd(this);
		Debug.i("Finished schedule task ["+this.id+"]");
	}

	public long getNextLaunch() {
		return nextLaunch;
	}

	public void setNextLaunch(long nextLaunch) {
		this.nextLaunch = nextLaunch;
	}

	public long getLastLaunch() {
		return lastLaunch;
	}

	public void setLastLaunch(long lastLaunch) {
		this.lastLaunch = lastLaunch;
	}

	public String getId() {
		return id;
	}

	public long getLaunchEachMS() {
		return launchEachMS;
	}

	public void setLaunchEachMS(long launchEachMS) {
		this.launchEachMS = launchEachMS;
	}

	public String getLastResult() {
		return lastResult;
	}
	
	protected void setLastResult(String lastResult)
	{
		this.lastResult=lastResult;
	}

	public String getRunnableClass() {
		return runnableClass;
	}
	
	@Override
	public boolean cancel() {
		// Lets the runnable stop its work before the timer drops the task; the result is
		// TimerTask's own.
		runnable.cancel();
		return super.cancel();
	}

	public void setParams(String[] params) {
		this.params = params;
	}
	
	public String[] getParams()
	{
		return this.params;
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("ScheduleTask [id=");
		builder.append(id);
		builder.append(", runnableClass=");
		builder.append(runnableClass);
		builder.append(", nextLaunch=");
		builder.append(nextLaunch);
		builder.append(", launchEachMS=");
		builder.append(launchEachMS);
		builder.append(", lastLaunch=");
		builder.append(lastLaunch);
		builder.append(", lastResult=");
		builder.append(lastResult);
		builder.append(", params=");
		// Prints null when setParams was never called.
		builder.append(Arrays.toString(params));
		builder.append("]");
		return builder.toString();
	}
	
	
}
