package com.syvovio.qlib.util.trigger;

import com.syvovio.qlib.intf.QIData;

/**
 * Implementations decide from the given data whether to fire, reporting the outcome.
 */
public interface TriggerTask
{
	/**
	 * return if the task has been fired by the trigger
	 */
	public boolean triggerTask(QIData triggerData);
}
