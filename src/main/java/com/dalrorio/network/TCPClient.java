package com.dalrorio.network;

import android.content.Context;

/**
 * Singleton wrapper over the native TCP calls. send and receive reach native code only between
 * init and deinit.
 */
public class TCPClient {

    private static TCPClient sInstance;

    /**
     * context running on now
     */
    private Context mContext;

    /**
     * is client running
     */
    private boolean mRunning;

    private boolean mRegTag;

    /**
     * get the singleton instance
     *
     * @return TCPClient instance
     */
    public static TCPClient getsInstance() {
        if (sInstance == null) {
            sInstance = new TCPClient();
        }
        return sInstance;
    }

    /**
     * construction
     */
    private TCPClient() {

    }

    /**
     * init TCP Client
     *
     * @param c context
     */
    public void init(Context c) {
        // Native setup runs before mRunning is set, so send keeps returning -1 and receive keeps
        // returning null until setup is done.
        tcp_init();
        mContext = c;
        mRunning = true;
    }

    /**
     * deinit TCP Client
     */
    public void deinit() {
        tcp_deinit();
        mContext = null;
        mRunning = false;
    }

    /**
     * @param data data to send
     * @return result of the native send, -1 if not running.
     */
    public int send(String data) {
        if (mRunning) {
            return tcp_send(data);
        }
        return -1;
    }

    /**
     * @return String from receive pipeline
     */
    public String receive() {
        if (mRunning) {
            return tcp_recv();
        }
        return null;
    }

    /**
     * JNI interface definition
     */
    private native void tcp_init();

    private native void tcp_deinit();

    private native int tcp_send(String data);

    private native String tcp_recv();
}
