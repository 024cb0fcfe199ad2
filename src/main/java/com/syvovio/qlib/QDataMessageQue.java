/*
 * A thread-shared message queue guarded by its own list's monitor: producers post messages and
 * wake one waiter, while consumers wait up to five seconds and then poll. Posting is refused once
 * the list passes the size limit, and shutdown empties it and wakes all waiters.
 */
package com.syvovio.qlib;

import com.syvovio.qlib.intf.QIData;
import com.syvovio.qlib.util.Log.ISLog;

import java.util.LinkedList;

public class QDataMessageQue
{
    public static final int ival_max_message_queue_size   = 1024;
    private final LinkedList<QIData> mMessageList;

    public QDataMessageQue()
    {
        mMessageList = new LinkedList<QIData>();
    }

    public void postMessage(QIData message)
    {
        synchronized(mMessageList)
        {
            // The check is strictly greater, so the list can reach 1025 messages before later
            // posts are logged and dropped.
            if(mMessageList.size() > ival_max_message_queue_size)
            {
                ISLog.fastLog("Wanring!!! Posted task exceeding...[ "+mMessageList.size() +" > "+ival_max_message_queue_size + "] aborting message : \n\t"+ message);
                return;
            }

            mMessageList.add(message);
            mMessageList.notify();
        }
    }

    public int size()
    {
        synchronized(mMessageList)
        {
            return mMessageList.size();
        }
    }

    public QIData retreiveMessage()
    {
        synchronized(mMessageList)
        {
            return mMessageList.poll();
        }
    }

    public void waitForNextMessage()
    {
        synchronized(mMessageList)
        {
            try
            {
                // Returns after a notify, after 5000 ms, or on interruption without saying which,
                // so callers must poll retreiveMessage and handle null.
                mMessageList.wait(5000);
                return;
            }
            catch (InterruptedException e)
            {

            }
        }
    }

    public void shutdown()
    {
        synchronized(mMessageList)
        {
            mMessageList.clear();
            // Wakes every waiter, not just one, so all consumers see the cleared queue.
            mMessageList.notifyAll();
        }
    }

}
