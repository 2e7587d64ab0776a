/*
 * Runs submitted tasks one after another on a thread pool shared by every instance. execute wraps
 * each task so that, when it returns or throws, the wrapper calls scheduleNext, which hands the
 * next queued wrapper to the pool or, once the deque is empty, wakes waiting threads and clears
 * the pending flag. mActive is null only before the first task and after the deque drains, so only
 * then does execute start the chain itself. Order holds within one instance, not across instances.
 */
package com.telvofen.time.core.utils;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class SerialExecutor implements Executor, Serializable {

  private static final long serialVersionUID = -6811318678880138163L;

  private static final int CORE_POOL_SIZE = 5;
  private static final int MAXIMUM_POOL_SIZE = 128;
  private static final int KEEP_ALIVE = 1;

  private static final ThreadFactory sThreadFactory = new ThreadFactory() {

    private final AtomicInteger mCount = new AtomicInteger(1);

    @Override
    public Thread newThread(final Runnable r) {
      return new Thread(r, "Task #" + mCount.getAndIncrement());
    }
  };

  private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<Runnable>(10);
  /**
   * The pool keeps 5 core threads and adds more, up to 128, only once its 10-slot queue is full;
   * extra threads end after 1 idle second.
   */
  private static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS, sPoolWorkQueue,
      sThreadFactory);

  private final ArrayDeque<Runnable> mTasks = new ArrayDeque<Runnable>();

  private Runnable mActive;

  /**
   * Volatile so that hasTasksInQueue can read it without taking the monitor.
   */
  private volatile boolean mHasTasksInQueue = false;

  @Override
  public synchronized void execute(final Runnable r) {
    mHasTasksInQueue = true;
    mTasks.offer(new Runnable() {
      @Override
      public void run() {
        try {
          r.run();
        } finally {
          scheduleNext();
        }
      }
    });
    if (mActive == null) {
      scheduleNext();
    }
  }

  protected synchronized void scheduleNext() {
    if ((mActive = mTasks.poll()) != null) {
      THREAD_POOL_EXECUTOR.execute(mActive);
    } else {
      // Called while holding this monitor, which notifyAll() requires.
      onQueueFinished();
      mHasTasksInQueue = false;
    }
  }

  protected void onQueueFinished() {
    notifyAll();
  }

  public boolean hasTasksInQueue() {
    return mHasTasksInQueue;
  }

  public synchronized void cancelPending() {
    mTasks.clear();
  }

  public synchronized void waitForAll() {
    if (mHasTasksInQueue) {
      try {
        // wait releases this monitor, which lets a pool thread enter scheduleNext and call
        // notifyAll; a single wake-up ends the wait.
        wait();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }
}
