package com.dalvato.tools;

/**
 * Class for background threads with minimal priority. It is also daemon
 * 
 */
public class LowPriorityThread extends Thread {

    /**
     * Every constructor sets minimum priority and daemon status before the thread starts;
     * Thread.setDaemon throws IllegalThreadStateException once the thread is alive, so both calls
     * must stay in the constructors.
     */
    public LowPriorityThread() {
        setPriority(Thread.MIN_PRIORITY);
        setDaemon();
    }

    /**
     * @param target
     * @param name
     */
    public LowPriorityThread(Runnable target, String name) {
        super(target, name);
        setPriority(Thread.MIN_PRIORITY);
        setDaemon();
    }

    /**
     * @param target
     */
    public LowPriorityThread(Runnable target) {
        super(target);
        setPriority(Thread.MIN_PRIORITY);
        setDaemon();
    }

    /**
     * @param name
     */
    public LowPriorityThread(String name) {
        super(name);
        setPriority(Thread.MIN_PRIORITY);
        setDaemon();
    }

    /**
     * @param group
     * @param target
     * @param name
     * @param stackSize
     */
    public LowPriorityThread(ThreadGroup group, Runnable target, String name, long stackSize) {
        super(group, target, name, stackSize);
        setPriority(Thread.MIN_PRIORITY);
        setDaemon();
    }

    /**
     * @param group
     * @param target
     * @param name
     */
    public LowPriorityThread(ThreadGroup group, Runnable target, String name) {
        super(group, target, name);
        setPriority(Thread.MIN_PRIORITY);
        setDaemon();
    }

    /**
     * @param group
     * @param target
     */
    public LowPriorityThread(ThreadGroup group, Runnable target) {
        super(group, target);
        setPriority(Thread.MIN_PRIORITY);
        setDaemon();
    }

    /**
     * @param group
     * @param name
     */
    public LowPriorityThread(ThreadGroup group, String name) {
        super(group, name);
        setPriority(Thread.MIN_PRIORITY);
        setDaemon();
    }

    /**
     * Make the thread a daemon thread
     */
    public void setDaemon() {
        // Takes no argument, so it overloads rather than overrides Thread.setDaemon(boolean), and
        // it always passes true.
        super.setDaemon(true);
    }

}
