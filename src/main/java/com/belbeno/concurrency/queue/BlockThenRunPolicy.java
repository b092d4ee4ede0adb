package com.belbeno.concurrency.queue;

import com.belbeno.contracts.Contracts;

import java.text.MessageFormat;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <tt>RejectedExecutionHandler</tt> implementation that blocks the process that is rejecting the task until the task's
 * queue accepts the task or a specified timeout is reached.
 */
public class BlockThenRunPolicy implements RejectedExecutionHandler {

    /**
     * Create a new <tt>BlockThenRunPolicy</tt>.
     *
     * @param queueTimeout
     *  The maximum time to wait for the a task to be added to the queue.
     * @param queueTimeoutUnit
     *  The units for the queue timeout.
     */
    public BlockThenRunPolicy(final long queueTimeout, final TimeUnit queueTimeoutUnit) {
        m_queueTimeout = Contracts.nonNullValue(queueTimeout, "queue timeout");
        m_queueTimeoutUnit = Contracts.nonNullValue(queueTimeoutUnit, "queue timeout unit");
    }

    /**
     * Blocks the calling process until the rejected Runnable is accepted by the executor's queue, as long as the
     * passed in <tt>ThreadPoolExecutor</tt> has not been shutdown.
     *
     */
    @Override
    public void rejectedExecution(final Runnable task, final ThreadPoolExecutor executor) {
        final BlockingQueue<Runnable> queue = executor.getQueue();
        boolean taskSent = false;
        LOGGER.trace("Task rejected because queue is full, blocking until task queue becomes available. Queue size: {}.",
                queue.size());
        // The first pass queues the task or throws: a timed-out or interrupted offer rejects it.
        while (!taskSent) {
            // Checked before the wait, so a shut-down executor rejects the task at once.
            if (executor.isShutdown()) {
                throw new RejectedExecutionException("ThreadPoolExecutor has shutdown while attempting to offer a new task.");
            }
            // An interrupt ends the wait: the flag is restored and the task is rejected.
            try {
                // The task goes straight onto the executor's queue, where worker threads take it.
                // It does not pass through execute again, so this handler is not re-entered.
                if (queue.offer(task, m_queueTimeout, m_queueTimeoutUnit)) {
                    taskSent = true;
                } else {
                    throw new RejectedExecutionException(MessageFormat.format("An execution to the integrator thread pool could not be accomplished withing {0} {1}.", m_queueTimeout, m_queueTimeoutUnit));
                }
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RejectedExecutionException("Interrupted while waiting to offer a new task.", e);
            }
        }
        LOGGER.trace("Rejected task has been queued successfully.");
    }

    private final static Logger LOGGER = LoggerFactory.getLogger(BlockThenRunPolicy.class);

    private final long m_queueTimeout;
    private final TimeUnit m_queueTimeoutUnit;
}
