package com.calnotia.videorecorder.demo;

import android.os.Message;

/**
 * Callback that receives the single result Message posted by a producer such as VideoQueryTask.
 */
public interface MessageListener {
    /**
     * Handles the given message.
     * @param msg the message
     */
    void handleMessage(Message msg);

}
