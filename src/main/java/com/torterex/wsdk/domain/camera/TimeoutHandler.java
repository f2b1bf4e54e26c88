package com.torterex.wsdk.domain.camera;

import android.os.Handler;
import android.os.Message;

/**
 * Handler which will send a timeout message to another Handler, only once. The handler that is passed
 * in here is the handler that will receive the timeout message.
 * 
 */
class TimeoutHandler extends Handler {
    /**
     * Receives the forwarded timeout message.
     */
    private Handler mHandler;
    private TimeoutStrategy mTimeoutStrategy = new SendTimeout();

    /**
     * TimeoutHandler Constructor
     * 
     * @param handler The Handler that will receive the timeout message
     */
    public TimeoutHandler(Handler handler) {
        mHandler = handler;
    }

    @Override
    public void handleMessage(Message msg) {
        // Only the first message reaching this handler is forwarded, keeping its what code; all
        // later ones are dropped.
        mTimeoutStrategy.sendTimeoutMsg(msg.what);
    }

    private interface TimeoutStrategy {
        public void sendTimeoutMsg(int msg);
    }

    private class SendTimeout implements TimeoutStrategy {
        @Override
        public void sendTimeoutMsg(int msg) {
            mHandler.sendEmptyMessage(msg);
            // Swapping the strategy makes forwarding one-shot for the life of this instance.
            mTimeoutStrategy = new IgnoreTimeout();
        }
    }

    private class IgnoreTimeout implements TimeoutStrategy {
        @Override
        public void sendTimeoutMsg(int msg) {
            // do nothing
        }
    }

}
