package com.dalvato.tools;

import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.util.PlatformLib;

import java.util.Vector;

/**
 * Execute tasks in threads
 * 
 *
 */
public class MultiTaskWorker {
    /** CLASSNAME name */
    private static final String    TAG                     = PlatformLib.getSimpleName(MultiTaskWorker.class.getName()) + " - ";

    /**
     * Flag indicate we asked to execution flow to stop
     */
    private boolean                _bWaitForEnd            = false;
    /**
     * Flag indicate if the class start automatically or manually
     */
    private boolean                _bAutoStart             = false;

    /**
     * Threads Pool size
     */
    private final int              _nThreads;

    /**
     * Tasks queue
     */
    private final Vector           _queue;

    /**
     * Threads pool
     */
    private final PoolWorker[]     _threads;

    /**
     * Constructor of the multi-threaded thread
     * @param a_nThreads number of threads
     * @param a_bAutoStart flag indicate if the class start automatically or
     *            manually
     */
    public MultiTaskWorker(int a_nThreads, boolean a_bAutoStart) {
        // a_nThreads fixes the array size for the whole lifetime of the pool; zero creates no
        // workers.
        _nThreads = a_nThreads;
        _bAutoStart = a_bAutoStart;

        // Create the objects needed
        _queue = new Vector();
        _threads = new PoolWorker[_nThreads];

        // Start all threads now
        if (_bAutoStart) {
            start();
        }
    }

    /**
     * Constructor of the multi-threaded thread <br>
     * <b>In auto start mode, it start automatically</b>
     * @param a_nThreads number of threads
     */
    public MultiTaskWorker(int a_nThreads) {
        this(a_nThreads, true);
    }

    /**
     * Start the threads manually
     */
    public void start() {

        // Create and start the threads
        for (int i = 0; i < _nThreads; i++) {
            // start() fills _threads, and waitForEnd() reads every slot of it, so in manual mode
            // start() must run before waitForEnd().
            _threads[i] = new PoolWorker(i);
            _threads[i].start();
        }
    }

    /**
     * Add a task to the queue for execution
     * 
     * @param a_r task to be executed
     */
    public void execute(ITaskWrapper a_r) {
        synchronized (_queue) {
            // Appending at size() keeps tasks in FIFO order. notify() wakes only one idle worker
            // because one task can feed only one worker.
            _queue.insertElementAt(a_r, _queue.size());
            _queue.notify();
        }
    }

    /**
     * Remove all pending tasks from the queue
     */
    public void cancel() {
        synchronized (_queue) {
            // Drops only queued tasks; a task already taken by a worker keeps running.
            _queue.removeAllElements();
        }
    }

    /**
     * Block until all threads are finished
     */
    public void waitForEnd() {

        // The flag is set before polling so that a worker finding the queue empty returns instead
        // of waiting. It is never reset, so the pool cannot be reused after this call.
        try {
            // Let task in the queue finish
            _bWaitForEnd = true;

            // Wait until the queue is empty
            int nPending = 0;

            do {
                synchronized (_queue) {
                    // The size is read under the queue lock, the same lock workers take to
                    // dequeue; polling then rechecks once a second.
                    nPending = _queue.size();
                }

                if (AppConfig.DEBUG) {
                    Log.d("VODAFONEBACKUP", TAG + "waitForEnd(): # of pending tasks = " + nPending);
                }

                // Wait a while until we are finished
                if (nPending > 0) {
                    Thread.sleep(1000);
                }

            } while (nPending > 0);

            // Wait until all threads are not alive anymore
            for (int i = 0; i < _nThreads; i++) {
                while (_threads[i].isAlive()) {
                    if (AppConfig.DEBUG) {
                        Log.d("VODAFONEBACKUP", TAG + "waitForEnd(): thread " + i + " still alive.");
                    }
                    synchronized (_queue) {
                        // Wakes workers blocked in wait() so they see _bWaitForEnd and return. It
                        // repeats on every loop because a worker may start waiting after an
                        // earlier notify.
                        _queue.notifyAll();
                    }
                    // Wait a while until we are finished
                    Thread.sleep(200);
                }
                if (AppConfig.DEBUG) {
                    Log.d("VODAFONEBACKUP", TAG + "waitForEnd: Thread " + i + " ended.");
                }
            }
        } catch (InterruptedException e) {
            // Interruption ends the wait early, and some workers may still be alive.
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP", TAG + "wait interrupted", e);
            }
        }
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "end of wait.");
        }
    }

    /**
     * Internal class to implement the worker thread
     * 
     *
     */
    private class PoolWorker extends Thread {

        private final int _id;
        private Exception _exception = null;

        public PoolWorker(int id) {
            _id = id;
        }

        @Override
        public void run() {
            ITaskWrapper r;

            while (true) {
                // Try to get a task of the queue
                synchronized (_queue) {
                    // Queue is empty, wait until a message is queued
                    while (_queue.isEmpty()) {
                        // Queue is empty and we asked to finish...
                        if (_bWaitForEnd) {
                            if (AppConfig.DEBUG) {
                                Log.d("VODAFONEBACKUP", TAG + "T" + _id + ": leaving");
                            }
                            return;
                        }

                        try {
                            if (AppConfig.DEBUG) {
                                Log.d("VODAFONEBACKUP", TAG + "T" + _id + ": empty queue, start waiting.");
                            }
                            // wait() releases the queue lock, so execute() can add work while this
                            // worker is idle.
                            _queue.wait();
                        } catch (InterruptedException ignored) {
                            // No error here, don't log
                        }
                    }

                    // Get the message of the queue
                    r = (ITaskWrapper) _queue.firstElement();
                    // The task is read and removed under one lock, so two workers never take the
                    // same task.
                    _queue.removeElementAt(0);
                }

                // Process the message
                try {
                    if (AppConfig.DEBUG) {
                        Log.d("VODAFONEBACKUP", TAG + "T" + _id + ": processing task");
                    }
                    // The task runs outside the lock, so other workers can dequeue at the same
                    // time.
                    r.run();
                    if (AppConfig.DEBUG) {
                        Log.d("VODAFONEBACKUP", TAG + "T" + _id + ": end task");
                    }
                } catch (Exception e) {
                    if (AppConfig.DEBUG) {
                        Log.d("VODAFONEBACKUP", TAG + "T" + _id + ": processing exception", e);
                    }
                    // Only the last exception is kept, and the worker goes on with the next task.
                    _exception = e;
                }
            }
        }
    }
}
