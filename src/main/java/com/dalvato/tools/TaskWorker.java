package com.dalvato.tools;

import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.util.PlatformLib;

import java.util.Vector;

/**
 * To use to execute tasks inside an other thread.
 * If you need more than one task worker, just create as many as you need and name them.
 * They will not block each other.
 */
public class TaskWorker implements Runnable {
    private static final String TAG = PlatformLib.getSimpleName(TaskWorker.class.getName()) + " - ";
    private Thread _thread;
    private long _delayInterTask;
    private boolean _quit;
    private boolean _bWaitForEnd;
    /**
     * A separate monitor for waitForEnd so that addTask and quit, which lock _queue, never wake
     * the waiting caller.
     */
    private Object _waitForEndLock; // we need to use another lock so that other user actions on _queue don't impact waiting lock
    private Vector _queue;
    /**
     * Holds only the last task exception; it is never cleared, so once set every later addTask
     * throws it.
     */
    private Exception _exception; // if an exception is thrown by a task we then forward it on addTask method !
    
    public TaskWorker() {
        this(true, false);
    }
    
    /**
     * Create a TaskWorker.
     * @param a_bAutoStart if true then thread is started directly, otherwise start() methods
     * must be called later by user.
     * @param a_bLowPriority if true, a delay is applied before each task
     */
    public TaskWorker(boolean a_bAutoStart, boolean a_bLowPriority) {
        _thread =  null;
        _delayInterTask = 0L;
        _quit = false;
        _bWaitForEnd = false;
        _waitForEndLock = new Object();
        _queue = new Vector();
        _exception = null;
        
        // The thread is created even without auto start, so start() can launch it later; a Thread
        // can be started only once.
        _thread = new Thread(this);
        if (a_bLowPriority) {
            // delay between two tasks to leave some time to other threads
            _delayInterTask = 200L;
        }
        if (a_bAutoStart) {
            _thread.start();
        }
    }
    
    /**
     * Explicitly starts the thread.
     * Developer need to do this if a_bAutoSart is false, otherwise he should not need to do it.
     */
    public void start() {
        // isAlive() is false again after the thread ends, and restarting a finished Thread throws
        // IllegalThreadStateException.
        if (_thread != null && !_thread.isAlive()) {
            _thread.start();
        }
    }
    
    private ITaskWrapper getNext() {
        ITaskWrapper l_Result;
        
        l_Result = null;
        if (! _queue.isEmpty()) {
            // The head is only peeked; run() removes it after the task finishes, so the queue
            // still holds the running task.
            l_Result = (ITaskWrapper)_queue.firstElement();
        }
        return l_Result;
    }
    
    /**
     * Waits until all queued tasks are processed, then the worker thread quits.
     */
    public void waitForEnd() {
        if (! _quit) {
            try {
                // Set before notifying so the woken worker sees it, drains the rest of the queue,
                // then quits instead of waiting again.
                _bWaitForEnd = true;
                synchronized (_queue) {
                    _queue.notify();
                }
                if (AppConfig.DEBUG) {
                    Log.d("VODAFONEBACKUP", TAG + "start waiting.");
                }
                synchronized (_waitForEndLock) {
                    // Blocks until run() sets _quit and notifies; if the thread was never started,
                    // this wait never returns.
                    while (! _quit) {
                        _waitForEndLock.wait();
                    }
                }
            } catch (InterruptedException e) {
                if (AppConfig.DEBUG) {
                    Log.d("VODAFONEBACKUP", TAG + "wait interrupted", e);
                }
            }
        }
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "end of wait.");
        }
    }

    @Override
    public void run() {
        ITaskWrapper l_Current;
        
        while (! _quit) {
            l_Current = getNext();
            if (l_Current != null) {
                try {
                    if (AppConfig.DEBUG) {
                        Log.d("VODAFONEBACKUP", TAG + "processing new status");
                    }
                    if (_delayInterTask > 0L) {
                        // Low priority workers sleep 200 ms before each task, not after, so the
                        // first task is delayed too.
                        Thread.sleep(_delayInterTask);
                    }
                    l_Current.run();
                } catch (Exception e) {
                    if (AppConfig.DEBUG) {
                        Log.d("VODAFONEBACKUP", TAG + "Status processing exception", e);
                    }
                    // The exception is stored, not rethrown, so the worker keeps going with the
                    // next task.
                    _exception = e;
                }
                // Removal happens after run, whether the task succeeded or threw.
                _queue.removeElement(l_Current);
            } else {
                if (! _bWaitForEnd) {
                    if (AppConfig.DEBUG) {
                        Log.d("VODAFONEBACKUP", TAG + "empty queue: waiting.");
                    }
                    synchronized (_queue) {
                        try {
                            // Woken by addTask, quit or waitForEnd, which all notify on _queue.
                            if (_queue.isEmpty() && ! _bWaitForEnd && ! _quit) {
                                _queue.wait(); // wait for event to process
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    if (AppConfig.DEBUG) {
                        Log.d("VODAFONEBACKUP", TAG + "empty queue & waiting for end: quit.");
                    }
                    // Setting _quit here also makes later addTask calls drop their tasks silently.
                    _quit = true;
                    synchronized (_waitForEndLock) {
                        _waitForEndLock.notifyAll();
                    }
                }
            }
        }
    }
    
    /**
     * Add a task wrapper to the event queue to process it in another thread
     * If an exception was previously thrown by a task then this same exception is thrown by this method
     */
    public void addTask(ITaskWrapper a_TaskWrapper) throws Exception {
        // A failure from an earlier task is reported here, and this new task is not queued.
        if (_exception != null) {
            throw _exception;
        }
        synchronized (_queue) {
            // After quit, tasks are ignored without an error.
            if (! _quit) {
                _queue.addElement(a_TaskWrapper);
                _queue.notify(); // unblock worker thread if it blocked on empty queue
            }
        }
    }
    
    /**
     * Wake and quit worker thread (doesn't wait for all tasks to be processed)
     */
    public void quit() {
        synchronized (_queue) {
            // The loop checks _quit only between tasks; a running task finishes, but queued ones
            // are abandoned.
            _quit = true;
            _queue.notify(); // unblock worker thread if it blocked on empty queue
        }
    }

}
