/*
 * Tests ThreadPool. A pool runs at most its given number of tasks at once, join waits for running
 * and still-queued tasks, and idle threads end after the keep-alive time. stopAll calls onStop on
 * the running task, drops queued ones and marks the pool shut down. A later add starts it again.
 */
package com.zaltelio.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ThreadPoolTest {

	@Test
	void tasksRunOnTheGivenThreadsAndJoinWaits() throws Exception {
		ThreadPool pool = new ThreadPool(2);
		// A short keep-alive so the idle threads end well within the five-second joins below.
		pool.setKeepAliveTime(50);
		// Each pair of tasks meets at the barrier, which only works when two run at once.
		CyclicBarrier barrier = new CyclicBarrier(2);
		CountDownLatch started = new CountDownLatch(1);
		Set<Thread> threads = Collections.synchronizedSet(new HashSet<Thread>());
		AtomicInteger running = new AtomicInteger();
		AtomicInteger most = new AtomicInteger();
		AtomicInteger done = new AtomicInteger();
		for (int i = 0; i < 4; i++) {
			pool.add(new ThreadPool.ThreadTask() {
				@Override
				public void onRun() {
					threads.add(Thread.currentThread());
					// most keeps the highest number of tasks seen running together.
					most.accumulateAndGet(running.incrementAndGet(), Math::max);
					started.countDown();
					try {
						// Two threads let tasks 1 and 2 meet here, then 3 and 4; with one thread
						// the await would time out and the task would throw.
						barrier.await(5, TimeUnit.SECONDS);
						Thread.sleep(20);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
					running.decrementAndGet();
					done.incrementAndGet();
				}
			});
		}
		assertTrue(started.await(5, TimeUnit.SECONDS));
		pool.join();
		assertEquals(4, done.get());
		assertEquals(2, threads.size());
		assertEquals(2, most.get());
		// After join nothing is queued or running.
		assertEquals(0, pool.getSurplusCount());
		assertFalse(pool.isShotdown());
		// Idle threads end after the keep-alive time.
		for (Thread t : threads) {
			t.join(5000);
			assertFalse(t.isAlive());
		}
		pool.stopAll();

		// join also waits for tasks that are still queued when it is called.
		ThreadPool one = new ThreadPool(1);
		for (int r = 1; r <= 10; r++) {
			// The first task spins until stopped, so all 20000 short tasks are still queued when
			// join is called.
			Blocking first = new Blocking();
			one.add(first);
			for (int i = 0; i < 20000; i++) {
				one.add(new ThreadPool.ThreadTask() {
					@Override
					public void onRun() {
						done.incrementAndGet();
					}
				});
			}
			first.stop();
			one.join();
			// Round r adds 20000 to the 4 from above, e.g. r = 3 gives 60004.
			assertEquals(4 + 20000 * r, done.get());
		}
		one.stopAll();
	}

	/**
	 * A task that spins on isStop, counting how often it ran and how often onStop was called.
	 */
	static class Blocking extends ThreadPool.ThreadTask {
		final CountDownLatch started = new CountDownLatch(1);
		final AtomicInteger ran = new AtomicInteger();
		final AtomicInteger stops = new AtomicInteger();

		@Override
		public void onRun() {
			ran.incrementAndGet();
			started.countDown();
			while (!isStop()) {
			}
		}

		@Override
		protected void onStop() {
			stops.incrementAndGet();
		}
	}

	@Test
	void stopAllStopsRunningTasksAndDropsQueuedOnes() throws Exception {
		ThreadPool pool = new ThreadPool(1);
		Blocking running = new Blocking();
		Blocking queued = new Blocking();
		pool.add(running);
		pool.add(queued);
		assertTrue(running.started.await(5, TimeUnit.SECONDS));
		assertEquals(1, pool.getActiveCount());
		// The count covers the running task and the queued one.
		assertEquals(2, pool.getSurplusCount());

		pool.stopAll();
		assertTrue(pool.isShotdown());
		assertEquals(0, pool.getSurplusCount());
		assertEquals(1, running.stops.get());
		assertTrue(running.isStop());
		// The queued task never started, so it got no onStop.
		assertEquals(0, queued.stops.get());

		// The pool is usable again after stopAll, with a new executor whose count starts over.
		Blocking again = new Blocking();
		pool.add(again);
		assertFalse(pool.isShotdown());
		assertTrue(again.started.await(5, TimeUnit.SECONDS));
		// The new executor has counted only this one task.
		assertEquals(1, pool.getTaskCount());
		// A stop from this thread reaches a task that has long spun on isStop().
		Thread.sleep(100);
		again.stop();
		pool.join(5000);
		assertEquals(0, pool.getSurplusCount());
		// The task dropped by stopAll never ran, even after the pool started again.
		assertEquals(0, queued.ran.get());
		pool.stopAll();
	}
}
