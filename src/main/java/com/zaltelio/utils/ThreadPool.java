package com.zaltelio.utils;

import java.util.LinkedList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * @Description 线程池
 */
public class ThreadPool {
	private int runnumber;
	private LinkedList<ThreadTask> tasks;
	private ThreadPoolExecutor execute;
	private long time = 10000;
	
	/**
	 * 存放运行状态以及任务 
	 * @param runnumber 同时运行的线程数
	 */
	public ThreadPool (int runnumber) {
		this.runnumber = runnumber;
		tasks = new LinkedList<>();
		init();
	}
	
	/*
	 * 初始化，执行器不存在或已关闭时重新创建
	 */
	private synchronized void init() {
		if (execute == null || execute.isShutdown()) {
			execute = (ThreadPoolExecutor)Executors.newFixedThreadPool(this.runnumber);
			// Idle threads end after the keep-alive time; the executor takes no 0 for it, so 0 ends them after 1 ms.
			execute.setKeepAliveTime(Math.max(time, 1), TimeUnit.MILLISECONDS);
			execute.allowCoreThreadTimeOut(true);
		}
	}
	
	/**
	 * 添加任务
	 * @param task 继承了ThreadTask的对象
	 */
	public void add (ThreadTask task) {
		// Recreates the executor after stopAll(), so the pool can be reused.
		this.init();
		synchronized (tasks) {
			// The pool must be set before execute(), because run() removes the task from
			// pool.tasks when it ends.
			task.setPool(this);
			tasks.add(task);
		}
		execute.execute(task);
	}
	
	/**
	 * 当所有线程处于闲置状态时的生命周期,默认10秒
	 * @param time 毫秒
	 */
	public void setKeepAliveTime (long time) {
		this.time = time;
		
		if (execute != null) {
			execute.setKeepAliveTime(Math.max(time, 1), TimeUnit.MILLISECONDS);
		}
	}
	
	/**
	 * 获得总任务数
	 * @return 总任务数
	 */	
	public long getTaskCount () {
		// This is the executor's cumulative count, and it restarts from zero when init() creates a
		// new executor.
		return execute.getTaskCount();
	}
	
	/**
	 * 剩余任务数
	 * @return 剩余任务数
	 */	
	public long getSurplusCount () {
		synchronized (tasks) {
			return tasks.size();
		}
	}
	
	/**
	 * 获得活动执行任务的近似数
	 * @return 任务数
	 */	
	public long getActiveCount () {
		return execute.getActiveCount();
	}
	
	/**
	 * 立即停止执行所有任务
	 */	
	public void stopAll () {
		synchronized (tasks) {
			// shutdownNow() returns tasks that never started. They are dropped without stop().
			// Only tasks still listed, that is running ones, get stop(), which only sets a flag
			// and calls onStop().
			tasks.removeAll(execute.shutdownNow());
			
			while (!tasks.isEmpty()) {
				ThreadTask temp = tasks.poll();
				temp.stop();
			}
		}
	}
	
	/**
	 * 阻塞方法，无限等待。当线程池所有任务执行完毕时，该方法就会停止阻塞。出于后者的考虑，请勿在非守护线程里调用该方法
	 */	
	public void join () {
		this.join(0);
	}
	
	/**
	 * 阻塞方法，有限等待。当线程池所有任务执行完毕时，该方法就会停止阻塞
	 * @param sleep 最大等待，小于等于0无限等待。单位毫秒
	 */	
	public void join (long sleep) {
		JoinWatcher watcher = new JoinWatcher();
		watcher.start();

		try {
			if (sleep > 0) {
				watcher.join(sleep);
			} else {
				watcher.join();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}

		// After a timed wait the watcher may still be polling. Interrupting it stops the loop.
		watcher.interrupt();
	}

	class JoinWatcher extends Thread {
		private final ThreadPool pool;
		
		JoinWatcher () {
			this.pool = ThreadPool.this;
		}
		
		@Override
		public void run () {
			// Waiting ends when the task list is empty, or when the watcher is interrupted.
			while (!Thread.interrupted()) {
				synchronized (this.pool.tasks) {
					if (this.pool.tasks.isEmpty()) {
						return;
					}
				}
				
				try {
					Thread.sleep(50);
				} catch (Throwable e) {
					return;
				}
			}
		}
	}
	
	/**
	 * 判断线程池是否已经被销毁
	 * @return 是否销毁，true=销毁；false=没有
	 */
	public boolean isShotdown () {
		return this.execute.isShutdown();
	}

	public static abstract class ThreadTask implements Runnable {
		private ThreadPool pool;
		private void setPool (ThreadPool pool) {
			this.pool = pool;
		}

		private volatile boolean stop = false;
		/**
		 * 立即关闭线程
		 */
		public void stop () {
			this.stop = true;
			// onStop() runs on the caller's thread. The running task ends only if onRun() checks
			// isStop().
			this.onStop();
		}

		/**
		 * 查询该线程是否被关闭
		 * @return 等于true是被关闭了，否则正常运行中
		 */
		public boolean isStop () {
			return this.stop;
		}

		/**
		 * 由stop方法引发。手动关闭了线程后触发该事件
		 */
		protected void onStop () {}
		
		public void run () {
			try {
				this.onRun();
			} finally {
				// The task is removed when onRun() ends, also when it throws.
				synchronized (pool.tasks) {
					this.pool.tasks.remove(this);
				}
			}
		}
		
		public abstract void onRun ();
	}
}
