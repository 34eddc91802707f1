/*
 * Gives the app one shared instance, built on the first getInstance call through the holder class.
 * It holds a single-thread executor that runs disk tasks one at a time in order, and an executor
 * that posts commands to the main looper.
 */
package com.alvetec;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The shared executors: one background thread for disk work, and the main thread.
 */
public class AppExecutors {

    private final Executor diskIO = Executors.newSingleThreadExecutor();
    /**
     * post only queues the command, so execute returns before the command runs on the main thread.
     */
    private final Executor mainThread = command -> new Handler(Looper.getMainLooper()).post(command);

    public static AppExecutors getInstance() {
        return Holder.INSTANCE;
    }

    public Executor diskIO() {
        return diskIO;
    }

    public Executor mainThread() {
        return mainThread;
    }

    private static class Holder {
        static final AppExecutors INSTANCE = new AppExecutors();
    }
}
