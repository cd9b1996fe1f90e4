/*
 * Runs one task on every non-null device in an array, each as a separate job on the global thread
 * pool; run returns once all jobs are dispatched, without waiting for them.
 */
package com.obterel.KX.manager.devices;

import com.obterel.KX.manager.main.Global;

import org.eclipse.jetty.util.thread.ThreadPool;

public class GroupAction
{
	private final Device[] _devices;
	final 	DeviceTask		_task;
	
	public GroupAction(Device[] devices, DeviceTask task)
	{
		_devices = devices;
		_task = task;
	}
	
	public void run()
	{
		ThreadPool tp = Global.getThreadPool();
		for(final Device dev : _devices)
		{
			if(dev != null)
			{
				tp.dispatch(new Runnable(){
					@Override
					public void run() 
					{
						_task.call(dev);
					}});
			}
		}
	}

}
