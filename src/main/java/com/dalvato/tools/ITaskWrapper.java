package com.dalvato.tools;

/**
 * A task that TaskWorker and MultiTaskWorker run on their threads; what it throws is kept by the worker.
 */
public interface ITaskWrapper {

    void run() throws Exception;
}
