/*
 * Callback interface for work queued and run by trigger worker threads.
 */
package com.syvovio.qlib.util.trigger;

public interface EventTask
{
	public void run();
}
