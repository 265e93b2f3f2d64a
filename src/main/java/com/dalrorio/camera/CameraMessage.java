/*
 * Pairs an Android Message with the MessageCallback that should receive its result, and renders
 * both as text for logging.
 */
package com.dalrorio.camera;

import android.os.Message;

public class CameraMessage {
    Message message;
    MessageCallback callback;

    public CameraMessage(Message msg, MessageCallback cb) {
        this.message = msg;
        this.callback = cb;
    }

    public String toString() {
        String cb = "null";
        if (callback != null) {
            cb = callback.toString();
        }
        // message must be non-null here, while a missing callback prints as null.
        return message.toString() + " what:" + message.what + "arg1:" + message.arg1
                + " arg2:" + message.arg2 + " callback: " + cb;
    }

    public interface MessageCallback {
        void onResult(int msgId, int result, Object data);
    }
}
