package com.dalvato.tools;

import java.util.concurrent.ThreadFactory;

public class LowPriorityThreadFactory implements ThreadFactory {

    /**
     * Construct a low priority thread
     * @param runnable
     */
    @Override
    public Thread newThread(Runnable runnable)
    {
        // Every executor thread is a daemon at minimum priority, so idle pool threads never keep
        // the process alive.
        return new LowPriorityThread(runnable);
    }
}
