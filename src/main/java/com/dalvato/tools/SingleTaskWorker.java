/*
 * Runs Runnables on one background thread that holds at most one pending task. addTask overwrites
 * whatever task is waiting, so only the newest submission made between runs is executed. The
 * thread waits on the container's monitor while the slot is empty and is woken by addTask, quit or
 * waitForEnd. waitForEnd makes the loop exit once the slot is empty and blocks the caller until
 * run signals on a separate lock. quit stops the loop after the current task finishes. A
 * low-priority worker pauses before each task.
 */
package com.dalvato.tools;

import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.util.PlatformLib;

public class SingleTaskWorker implements Runnable
{
	private static final String		TAG					= PlatformLib.getSimpleName(TaskWorker.class.getName()) + " - ";

	private Thread								_thread;
	private long									_delayInterTask			= 0;
	private boolean								_quit								= false;
	private boolean								_bWaitForEnd				= false;
	private Object								_waitForEndLock			= new Object();

	private SingleTaskContainer	_taskContainer	= new SingleTaskContainer();

	/**
	 * A low-priority worker sleeps 200 ms before each task. With _bAutoStart false, the thread is
	 * created but stays idle until start is called.
	 */
	public SingleTaskWorker( boolean _bAutoStart, boolean _bLowPriority )
	{
		_thread = new Thread(this);
		if (_bLowPriority)
		{
			_delayInterTask = 200;
		}

		if (_bAutoStart)
		{
			_thread.start();
		}
	}

	public SingleTaskWorker( )
	{
		this(true, false);
	}

	/**
	 * Starts the thread only when it is not alive. A Java thread cannot be started twice, so
	 * calling this after the thread has ended throws IllegalThreadStateException.
	 */
	public void start( )
	{
		if ((_thread != null) && (_thread.isAlive() == false))
		{
			_thread.start();
		}
	}

	private Runnable getNext( )
	{
		return( _taskContainer.getTask() );
	}

	/**
	 * Asks the worker to finish once its slot is empty, then blocks until run signals. If the
	 * worker has already quit before the wait begins, the wait is skipped.
	 */
	public void waitForEnd( )
	{
		if (_quit == false)
		{
			try
			{
				_bWaitForEnd = true;
				synchronized (_taskContainer)
				{
					_taskContainer.notify();
				}

				if (AppConfig.DEBUG)
				{
					Log.d("SAFESTORE", TAG + "start waiting.");
				}
				synchronized (_waitForEndLock)
				{
					while (_quit == false)
					{
						_waitForEndLock.wait();
					}
				}
			}
			catch (InterruptedException e)
			{
				if (AppConfig.DEBUG)
				{
					Log.d("SAFESTORE", TAG + "wait interrupted", e);
				}
			}
		}

		if (AppConfig.DEBUG)
		{
			Log.d("SAFESTORE", TAG + "end of wait.");
		}
	}

	public void run( )
	{
		while (_quit == false)
		{
			Runnable task = getNext();

			if (task != null)
			{
				if (AppConfig.DEBUG)
				{
					Log.d("SAFESTORE", TAG + "processing new status");
				}
				if (_delayInterTask>0)
				{
					waitDelay();
				}					
				task.run();
				// Clears the slot under the lock, only if it still holds the task that just ran, so
				// a task added while the current task is running is kept.
				synchronized (_taskContainer)
				{
					if (_taskContainer.getTask() == task)
					{
						_taskContainer.setTask(null);
					}
				}
			}
			else
			{
				if (_bWaitForEnd == false)
				{
					if (AppConfig.DEBUG)
					{
						Log.d("SAFESTORE", TAG + "empty queue: waiting.");
					}

					synchronized (_taskContainer)
					{
						try
						{
							if ((_taskContainer.getTask() == null) && (_quit == false) && (_bWaitForEnd == false))
							{
								_taskContainer.wait();
							}
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
				}
				else
				{
					if (AppConfig.DEBUG)
					{
						Log.d("SAFESTORE", TAG + "empty queue & waiting for end: quit.");
					}
					_quit = true;

					synchronized (_waitForEndLock)
					{
						_waitForEndLock.notifyAll();
					}
				}
			}
		}
	}

	/**
	 * Drops the task without notice once quit has been set. Otherwise it replaces any pending task
	 * and wakes the thread if it is waiting.
	 */
	public void addTask( Runnable task )
	{
		synchronized (_taskContainer)
		{
			if (_quit == false)
			{
				_taskContainer.setTask(task);
				_taskContainer.notify();
			}
		}
	}

	/**
	 * Any exception, including an interrupt, only ends the pause early; the task still runs
	 * afterwards.
	 */
	private void waitDelay( )
	{
		try 
		{
			Thread.sleep(_delayInterTask);
		} 
		catch (Exception  e) 
		{
			// ignored
			if (AppConfig.DEBUG)
			{
				Log.d("SAFESTORE", TAG + "Status processing sleep exception", e);
			}
		}
	}

	public void quit( )
	{
		synchronized (_taskContainer)
		{
			_quit = true;
			_taskContainer.notify();
		}
	}

	private class SingleTaskContainer
	{
		private Runnable mTask;

		public Runnable getTask( )
		{
			return mTask;
		}

		public void setTask( Runnable task )
		{
			mTask = task;
		}
	}
}
