/*
 * Handler base that holds its host only through a WeakReference, so pending messages do not keep
 * the host alive. A message arriving after the host has been collected is dropped; otherwise it is
 * passed with the host to onHandleMessage.
 */
package com.seltetra;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

@SuppressWarnings("UnusedDeclaration")
public abstract class WeakHandler<T> extends Handler {

    private WeakReference<T> mHost = null;

    public WeakHandler(T host) {
        mHost = new WeakReference<T>(host);
    }

    @Override
    public final void handleMessage(Message msg) {
        if ( mHost == null ) {
            return;
        }

        T realHost = mHost.get();
        if( realHost == null ) {
            return;
        }
        onHandleMessage(msg, realHost);
    }

    public abstract void onHandleMessage(Message msg, T host);
}
