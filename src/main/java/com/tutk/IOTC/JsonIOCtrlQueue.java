/*
 * A first-in, first-out queue of JSON IO control requests. Each entry bundles an AV index, a
 * request string, a response array and a timeout in seconds. Every method synchronizes on the
 * queue instance, so producers and a sending thread can share it. Dequeue returns null on an empty
 * queue instead of blocking, so the consumer must poll.
 */
package com.tutk.IOTC;

import com.tutk.utils.LogUtils;

import java.util.LinkedList;

public class JsonIOCtrlQueue {

    private final static String TAG = "TUTK_IOTCamera_JsonIOCtrlQueue";

    LinkedList<JsonIOCtrlSet> listData = new LinkedList<JsonIOCtrlSet>();

    public synchronized void Enqueue(int avIndex, String jsonRequest, String[] jsonResponse, int timeoutSec)
    {
        listData.addLast(new JsonIOCtrlSet(avIndex, jsonRequest, jsonResponse, timeoutSec));
        LogUtils.I(TAG, "Enqueue, jsonRequest = " + jsonRequest +
                ", timeoutSec = " + timeoutSec + ", listSize = " + listData.size());
    }

    public synchronized JsonIOCtrlSet Dequeue()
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

    /**
     * The isEmpty check only skips a clear that would have no effect.
     */
    public synchronized void removeAll()
    {
        if(!listData.isEmpty())
        {
            listData.clear();
        }
    }

    public class JsonIOCtrlSet
    {
        public int mAVIndex;
        public String mJsonRequest;
        /**
         * Only a reference to the caller's array is kept, so whatever fills it is visible to the
         * original caller.
         */
        public String[] mJsonResponse;
        public int mTimeoutSec;

        public JsonIOCtrlSet(int avIndex, String jsonRequest, String[] jsonResponse, int timeoutSec)
        {
            mAVIndex = avIndex;
            mJsonRequest = jsonRequest;
            mJsonResponse = jsonResponse;
            mTimeoutSec = timeoutSec;
        }
    }
}
