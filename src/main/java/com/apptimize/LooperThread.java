package com.apptimize;

import android.os.Looper;

import java.util.concurrent.CountDownLatch;

class LooperThread extends Thread {
    private Looper looper;
    private CountDownLatch readyLatch = new CountDownLatch(1);
    final EventQueue queue;
    private static LooperThread instance;

    LooperThread(EventQueue eventQueue) {
        this.queue = eventQueue;
    }

    // The process's shared looper thread, started on first use
    static synchronized LooperThread getInstance() {
        if (instance == null) {
            instance = new LooperThread(null);
            instance.setDaemon(true);
            instance.start();
        }
        return instance;
    }

    // Blocks until run() has prepared the looper; null if interrupted while waiting
    public Looper getLooper() {
        try {
            this.readyLatch.await();
        } catch (InterruptedException e) {
            return null;
        }
        return this.looper;
    }

    @Override // java.lang.Thread, java.lang.Runnable
    public void run() {
        Looper.prepare();
        this.looper = Looper.myLooper();
        this.readyLatch.countDown();
        Looper.loop();
    }
}
