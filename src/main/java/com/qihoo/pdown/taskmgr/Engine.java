/*
 * Runs every task on one thread. Public calls and the loop share the engine's monitor. Workers
 * hand results over through a queue of task-id and event pairs; the loop drains that queue and
 * then, once a tick has passed, calls Timer on each task. Init starts the loop, and CreateTask
 * refuses work until Init has run. The static getters create one Engine, one DiskMgr and one
 * ProxyMgr for the whole process.
 */
package com.qihoo.pdown.taskmgr;

import android.content.Context;
import android.os.Build;

import com.qihoo.pdown.uitls.Base;
import com.qihoo.pdown.uitls.QHLogger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Owns the tasks. One engine thread calls Task.Timer about every 200 ms and delivers the events
 * that workers post, as calls of the Task's OnNotify methods. It holds the engine's lock while it
 * does, and every public method takes the same lock, so a task is never entered by two threads.
 */
public class Engine {

	/** An event for one task, run on the engine thread. */
	public interface Event {
		void Run(Task task);
	}

	private static final long TIMER_TICK = 200L;

	private static Engine s_engine;
	private static DiskMgr s_diskMgr;
	private static ProxyMgr s_proxyMgr;

	private final HashMap<Integer, Task> m_tasks = new HashMap<Integer, Task>();
	/**
	 * The queue is unbounded, so PostEvent never blocks a worker; each entry is an Integer task id
	 * followed by an Event.
	 */
	private final LinkedBlockingQueue<Object[]> m_events = new LinkedBlockingQueue<Object[]>();
	private int m_nNextTaskID = 1;
	private boolean m_bInit = false;
	private Thread m_thread;

	public static synchronized Engine getEngineInstance() {
		if (s_engine == null) {
			s_engine = new Engine();
		}
		return s_engine;
	}

	public static synchronized DiskMgr getDiskMgrInstance() {
		if (s_diskMgr == null) {
			s_diskMgr = new DiskMgr();
		}
		return s_diskMgr;
	}

	public static synchronized ProxyMgr getProxyMgrInstance() {
		if (s_proxyMgr == null) {
			s_proxyMgr = new ProxyMgr();
		}
		return s_proxyMgr;
	}

	public synchronized boolean Init(String strLogPath, boolean bEnableLog, String strVersion,
			Context context) {
		Base.openlog = bEnableLog;
		Base.MainVersion = strVersion;
		Base.Android_OSVersion = Build.VERSION.SDK_INT;
		// A second Init only updates the Base settings; the loop thread is started once.
		if (m_thread == null) {
			m_thread = new Thread(new Runnable() {
				public void run() {
					Loop();
				}
			}, "pdown-engine");
			m_thread.setDaemon(true);
			m_thread.start();
		}
		m_bInit = true;
		return true;
	}

	/** Queues ev for the task nTaskID; it is dropped if the task is gone by then. */
	public void PostEvent(int nTaskID, Event ev) {
		// PostEvent takes no lock, so a worker can post while the engine thread holds the monitor.
		m_events.offer(new Object[] { Integer.valueOf(nTaskID), ev });
		int size = m_events.size();
		if (size > Base.MaxTaskDequeSize) {
			Base.MaxTaskDequeSize = size;
		}
	}

	private void Loop() {
		long lastTimer = 0L;
		while (true) {
			try {
				// The wait lasts at most one tick, so timers keep running when no events arrive.
				Object[] item = m_events.poll(TIMER_TICK, TimeUnit.MILLISECONDS);
				if (item == null) {
					Base.msgTimeout++;
				}
				synchronized (this) {
					while (item != null) {
						Base.msgValue++;
						Task task = m_tasks.get(item[0]);
						if (task != null) {
							((Event) item[1]).Run(task);
						}
						// Draining goes on without waiting, so a burst of events is handled in one
						// pass before the timer runs.
						item = m_events.poll();
					}
					long now = System.currentTimeMillis();
					// The second test restarts the timer when the wall clock moves backwards;
					// otherwise timers would stop until the clock caught up.
					if (now - lastTimer >= TIMER_TICK || now < lastTimer) {
						lastTimer = now;
						// The loop iterates over a copy, so a Timer call that changes m_tasks
						// through the engine's re-entrant methods can't disturb it.
						for (Task task : new ArrayList<Task>(m_tasks.values())) {
							task.Timer(now);
						}
					}
				}
			} catch (OutOfMemoryError e) {
				// Running out of memory is recorded in Base.OOMState, and the loop carries on just
				// as it does after any other exception.
				Base.OOMState = 2;
			} catch (Throwable e) {
				// One task's exception must not end the loop for every task, so the trace is
				// logged and the next poll follows.
				StringWriter trace = new StringWriter();
				e.printStackTrace(new PrintWriter(trace));
				Base.ExceptionMsg = e.toString();
				if (Base.openlog) {
					QHLogger.severe("Engine loop exception!" + trace);
				}
			}
		}
	}

	public synchronized void SetConfigString(String strName, String strValue) {
		if (strName.equals("timeout")) {
			// A non-numeric value throws NumberFormatException to the caller; any other name is
			// ignored.
			Base.taskTimeout = Integer.parseInt(strValue);
		}
	}

	public synchronized void SetConfigInt(String strName, int nValue) {
		if (strName.equals("nat_model")) {
			Base.natModel = nValue;
		}
	}

	/** Returns the new task's id, or 0 when Init has not run or the task can't be set up. */
	public synchronized int CreateTask(String strUrl, String strSavePath) {
		if (!m_bInit) {
			return 0;
		}
		// Ids start at 1 and are never reused, which leaves 0 free to mean failure.
		int nTaskID = m_nNextTaskID++;
		Task task = new Task();
		try {
			if (!task.Init(nTaskID, strUrl, strSavePath)) {
				return 0;
			}
		} catch (Exception e) {
			Base.ExceptionMsg = e.toString();
			return 0;
		}
		m_tasks.put(nTaskID, task);
		return nTaskID;
	}

	public synchronized boolean StartTask(int nTaskID) {
		Task task = m_tasks.get(nTaskID);
		return task != null && task.StartTask();
	}

	public synchronized boolean StopTask(int nTaskID) {
		Task task = m_tasks.get(nTaskID);
		return task != null && task.StopTask();
	}

	/** Deletes the task (and its files when bDelete), then frees its file name. */
	public synchronized boolean DeleteTask(int nTaskID, boolean bDelete) {
		// The task is removed first, so events its workers post afterwards are dropped by the
		// loop.
		Task task = m_tasks.remove(nTaskID);
		if (task == null) {
			return false;
		}
		boolean bRet = task.DeleteTask(bDelete);
		try {
			// UnInit runs even when DeleteTask failed, and an exception from it does not change
			// the result.
			task.UnInit();
		} catch (Exception e) {
			Base.ExceptionMsg = e.toString();
		}
		return bRet;
	}

	public synchronized boolean SetParamTask(int nTaskID, String strName, String strValue) {
		Task task = m_tasks.get(nTaskID);
		return task != null && task.SetParam(strName, strValue, null);
	}

	public synchronized boolean QueryTask(int nTaskID, TaskInfo taskInfo) {
		Task task = m_tasks.get(nTaskID);
		return task != null && task.QueryTask(taskInfo);
	}

	/** log[0] gets the task's log; returns its error code (0 for no task). */
	public synchronized int GetLogInfo(int nTaskID, String[] log) {
		Task task = m_tasks.get(nTaskID);
		if (task == null) {
			return 0;
		}
		// log must have at least one element.
		log[0] = task.getLogInfo();
		return task.getErrorCode();
	}

	public synchronized boolean GetLocalLogInfo(int nTaskID, String[] log) {
		Task task = m_tasks.get(nTaskID);
		if (task == null) {
			return false;
		}
		log[0] = task.getLocalLogInfo();
		return true;
	}
}
