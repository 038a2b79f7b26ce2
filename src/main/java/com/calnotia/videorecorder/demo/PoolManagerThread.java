/*
 * Runs a background-priority looper whose one handler answers a what-1 message by waiting a second
 * and then telling a weakly held MessageListener that the thread completed. The handler is created
 * when the looper is ready or at the first getHandler call, whichever comes first.
 */
package com.calnotia.videorecorder.demo;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.lang.ref.WeakReference;

public class PoolManagerThread extends HandlerThread {

  private WeakReference<MessageListener> replyRef;
  private Handler handler;

  public PoolManagerThread(String name) {
    super(name, Process.THREAD_PRIORITY_BACKGROUND);
  }

  /**
   * Creating the handler here makes it ready as soon as the looper exists.
   */
  protected void onLooperPrepared() {
    super.onLooperPrepared();
    getHandler();
  }

  /** The handler that takes the work messages; it waits for the looper once the thread starts. */
  public synchronized Handler getHandler() {
    if (handler == null) {
      handler = new CompletionHandler(getLooper());
    }
    return handler;
  }

  public void setReceiver(MessageListener handler) {
    replyRef = new WeakReference<>(handler);
  }

  private class CompletionHandler extends Handler{

    public CompletionHandler(Looper looper) {
      super(looper);
    }

    public void handleMessage(Message message) {
      super.handleMessage(message);
      // Other what values are ignored. The sleep blocks this thread, so queued messages wait. An
      // interrupt skips the reply, which is delivered by a direct call on this thread.
      if(message.what == 1) {
        try {
          Thread.sleep(1000);
          if (Thread.interrupted()) return;
          // Notify the receiver that the thread is done
          MessageListener receiver = replyRef != null ? replyRef.get() : null;
          if (receiver != null) {
            Message msg = Utils.buildStringMessage(1, "Thread " + String.valueOf(Thread.currentThread().getId()) + " completed");
            receiver.handleMessage(msg);
          }
        } catch (InterruptedException e) {
          Log.e("pool_manager", "HandlerThread interrupted");
        }
      }
    }
  }
}
