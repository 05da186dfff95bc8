package com.seltetra.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared pool for the library's background work: device calls, network requests and searches.
 */
public class ThreadHelper {
    static ThreadHelper sThreadHelper;
    private ExecutorService mExecutor = Executors.newCachedThreadPool();

    public static ThreadHelper getInstance() {
        synchronized (ThreadHelper.class) {
            if (sThreadHelper == null) {
                sThreadHelper = new ThreadHelper();
            }
            return sThreadHelper;
        }
    }

    public void execute(Runnable runnable) {
        mExecutor.execute(runnable);
    }
}
