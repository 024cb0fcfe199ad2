/*
 * Runs queued EventTask callbacks on a fixed pool of looping workers that share one static queue,
 * guarded by the queue's own monitor. init must run first; it sizes the pool and the queue limit
 * and starts the workers. trigEvent appends a task and wakes a worker, and release sets the quit
 * flag, wakes every worker and blocks until the last one exits.
 */
package com.syvovio.qlib.util.trigger;

import com.syvovio.qlib.QConfig;
import com.syvovio.qlib.util.Log.ISLog;
import com.syvovio.qlib.util.sync.QSyncListener;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TriggerUtil
{
	private static ExecutorService glThreadPool;
	
	private static boolean glQuit = false;
	private static QSyncListener glQuitSyncer;
	
	private static final Queue<EventTask> mTriggerTaskQueue = new LinkedList<EventTask>();
	
	private static int ival_max_task_size = QConfig.cfgGetInteger("maxConcurrentTaskInQueue", 2000);
	
	private static int ival_max_concurrency_size = QConfig.cfgGetInteger("maxConcurrentTrigger", 500);
	
	/** wait time in ms of an idle trigger thread on the queue */
	public static final int ival_default_wait_gap_of_queue = 5 * 1000;
	
	/**
	 * Returns false only when init has not run; otherwise the task is always queued, and exceeding
	 * the size limit only logs a warning.
	 */
	public static boolean trigEvent(EventTask nevent)
	{
		if (glThreadPool == null)
		{
			ISLog.fastLog("Wanring!!! Post task without init...");
			return false;
		}
		
		synchronized (mTriggerTaskQueue)
		{
			if(mTriggerTaskQueue.size() > ival_max_task_size)
			{
				ISLog.fastLog("Wanring!!! Posted task exceeding...[ " + mTriggerTaskQueue.size() + " > " + ival_max_task_size + "]");
			}
			
			mTriggerTaskQueue.add(nevent);
			// Wakes one worker parked in its idle wait, so the task starts without waiting out the
			// 5-second gap.
			mTriggerTaskQueue.notify();
		}
		
		return true;
	}
	
	/** Release */
	public static void release()
	{
		if (glThreadPool != null)
		{
			glQuitSyncer = new QSyncListener(200);
			glQuit = true;
			
			synchronized (mTriggerTaskQueue)
			{
				mTriggerTaskQueue.notifyAll();
			}
			
			// Returns once markThreadQuit reports that the active worker count has dropped below
			// one, so shutdown comes after the queue has drained.
			glQuitSyncer.waitForCallOK();
			
			glThreadPool.shutdown();
			glThreadPool = null;
		}
	}
	
	/** init */
	public static void init(int concurrentSize)
	{
		if (glThreadPool == null)
		{
			// one for each 20-time trigger
			ival_max_concurrency_size = concurrentSize/20;
			
			if(ival_max_concurrency_size < 1)
			{
				ival_max_concurrency_size = 1;
			}
			
			ival_max_task_size = concurrentSize;
			if(ival_max_task_size < 20)
			{
				ival_max_task_size = 20;
			}
			
			// A release before this one left the quit flag set.
			glQuit = false;
			glThreadPool = Executors.newFixedThreadPool(ival_max_concurrency_size);
			
			for(int i = 0;i < ival_max_concurrency_size;i ++)
			{
				glThreadPool.submit(new TriggerThread(i));
			}
			
			glActiveThread = ival_max_concurrency_size;
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////
	private static int glActiveThread = 0;
	
	private static synchronized void markThreadQuit()
	{
		glActiveThread --;
		
		// Only the last worker to exit signals the syncer, and only after release has created it.
		if(glActiveThread < 1 && null != glQuitSyncer) glQuitSyncer.onCallOk();
	}
	
	/////////////////////////////////////////////////////////////////////////////
	/** Worker thread that runs queued tasks */
	private static class TriggerThread implements Runnable
	{
		private int mThdId = 0;
		
		public TriggerThread(int thrdNumber)
		{
			mThdId = thrdNumber;
		}
		
		@Override
		public void run()
		{
			EventTask task = null;
			
			for (;;)
			{
				// Quit takes effect only once the queue is empty, so tasks posted before release
				// still run.
				if(glQuit && 0 == mTriggerTaskQueue.size())
				{
					break;
				}
				
				synchronized (mTriggerTaskQueue)
				{
					task = mTriggerTaskQueue.poll();
				}
				
				if (task == null)
				{
					synchronized (mTriggerTaskQueue)
					{
						try
						{
							mTriggerTaskQueue.wait(ival_default_wait_gap_of_queue);
						}
						catch (InterruptedException e)
						{
						}
					}
					
					continue;
				}
				
				// Exceptions from a task are swallowed, so one failing task does not end the
				// worker.
				try
				{
					task.run();
					
					// debug only
					synchronized (mTriggerTaskQueue)
					{
						if(QConfig.isDevMode() && ( mTriggerTaskQueue.size() > 50 || glQuit ) )
						{
							ISLog.fastLog("Trigger " +  mThdId + " is active, queuesize is " + mTriggerTaskQueue.size());
						}
					}
				}
				catch(Exception ex)
				{
				}
			}
			
			markThreadQuit();
		}
	}
}
