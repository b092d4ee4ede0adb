/*
 * Checks that BlockThenRunPolicy makes a submit to a saturated executor wait for queue room and
 * then run the task. It also checks that the policy rejects once its timeout passes or the
 * executor has shut down. A shared release latch keeps the single worker busy, and an after-each
 * hook frees it.
 */
package com.belbeno.concurrency.queue;

import static com.belbeno.concurrency.Blocking.awaitParked;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class BlockThenRunPolicyTest
{
    /** One worker kept busy until release, and its queue of one filled. */
    private ThreadPoolExecutor busyExecutor(final long timeoutMillis)
    {
        // One worker and a queue of one saturate after two tasks, so the third execute reaches the
        // rejection policy.
        m_executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(1),
                new BlockThenRunPolicy(timeoutMillis, TimeUnit.MILLISECONDS));
        // The first task occupies the only worker until m_release counts down.
        m_executor.execute(() ->
        {
            try
            {
                m_release.await();
            }
            catch (final InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        });
        // This empty task fills the queue, since the worker is already busy.
        m_executor.execute(() -> { });
        return m_executor;
    }

    @Test
    void aSubmitToAFullQueueBlocksUntilThereIsRoomAndThenRuns() throws Exception
    {
        final ThreadPoolExecutor executor = busyExecutor(60_000);
        final CountDownLatch ran = new CountDownLatch(1);
        // The submit runs on its own thread because it is expected to block the caller.
        final Thread submitter = new Thread(() -> executor.execute(ran::countDown));
        submitter.start();
        awaitParked(submitter);
        // While the submitter is parked, its task has not run.
        assertFalse(ran.await(0, TimeUnit.SECONDS));

        // Freeing the worker lets it take the queued task, which makes room for the blocked submit
        // to enqueue, and then runs that task too.
        m_release.countDown();
        assertTrue(ran.await(30, TimeUnit.SECONDS));
        submitter.join(30_000);
    }

    @Test
    void aSubmitIsRejectedOnTimeoutAndAfterShutdown() throws Exception
    {
        final ThreadPoolExecutor executor = busyExecutor(50);
        // The queue stays full for the whole 50 ms timeout, so the waiting submit gives up with a
        // rejection.
        assertThrows(RejectedExecutionException.class, () -> executor.execute(() -> { }));
        // Once terminated the queue has room, so only the shutdown check can reject.
        executor.shutdown();
        m_release.countDown();
        assertTrue(executor.awaitTermination(30, TimeUnit.SECONDS));
        assertThrows(RejectedExecutionException.class, () -> executor.execute(() -> { }));
    }

    @AfterEach
    void release()
    {
        // Counting down lets a worker still waiting on the latch finish, and shutdownNow stops the
        // pool even when a test failed midway.
        m_release.countDown();
        m_executor.shutdownNow();
    }

    private final CountDownLatch m_release = new CountDownLatch(1);
    private ThreadPoolExecutor m_executor;
}
