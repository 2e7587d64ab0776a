/*
 * Checks that SerialExecutor's waitForAll releases every caller once the queue drains, not just
 * one. A task blocked on a latch keeps the queue busy while two threads wait; the test releases
 * the latch only after both are blocked and then requires both to end within five seconds.
 */
package com.telvofen.time.core.utils

import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

/** SerialExecutor's wait for its queue to drain. */
class SerialExecutorTest {
    @Test
    fun every_thread_that_waits_for_the_queue_is_woken_when_it_drains() {
        val executor = SerialExecutor()
        val release = CountDownLatch(1)
        executor.execute { release.await() }
        val waiters = List(2) { thread(isDaemon = true) { executor.waitForAll() } }
        val until = System.currentTimeMillis() + 5_000
        // Up to five seconds for both threads to block inside waitForAll, so the drain happens
        // while they wait rather than before they start.
        while (waiters.any { it.state != Thread.State.WAITING } && System.currentTimeMillis() < until) Thread.sleep(10)
        release.countDown()
        // Joins with a limit, so a waiter that is never woken fails the check below instead of
        // hanging the run; being daemons, such threads don't keep the JVM alive.
        waiters.forEach { it.join(5_000) }
        assertTrue(waiters.none { it.isAlive })
    }
}
