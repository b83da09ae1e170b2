package com.tutk.IOTC;

import com.tutk.utils.LogUtils;

import java.util.LinkedList;

/**
 * IOCTRL commands waiting for ThreadSendIOCtrl, first in first out; every method locks the queue.
 */
public class IOCtrlQueue {

    private final static String TAG = "TUTK_IOTCamera_IOCtrlQueue";

    LinkedList<IOCtrlSet> listData = new LinkedList<IOCtrlSet>();

    public synchronized void Enqueue(int avIndex, int type, byte[] data)
    {
        listData.addLast(new IOCtrlSet(avIndex, type, data));
        LogUtils.I(TAG, "Enqueue, type = " + type + ", listSize = " + listData.size());
    }

    /**
     * Returns null at once when empty instead of waiting.
     */
    public synchronized IOCtrlSet Dequeue()
    {
        if(listData.isEmpty())
        {
            return null;
        }
        return listData.removeFirst();
    }

    public synchronized boolean isEmpty()
    {
        return listData.isEmpty();
    }

    public synchronized void removeAll()
    {
        listData.clear();
    }

    public class IOCtrlSet
    {
        public int IOCtrlType;
        public byte[] IOCtrlBuf;

        public IOCtrlSet(int avIndex, int type, byte[] data)
        {
            IOCtrlType = type;
            IOCtrlBuf = data;
        }
    }
}
