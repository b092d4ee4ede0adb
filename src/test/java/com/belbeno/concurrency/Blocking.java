/*
 * Lets a test prove that a thread really blocks by polling its state until it parks, failing the
 * test if that never happens within 30 seconds.
 */
package com.belbeno.concurrency;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

/**
 * Test helper: waits until a thread is parked, which shows that it blocks.
 */
public final class Blocking
{
    public static void awaitParked(final Thread thread) throws InterruptedException
    {
        final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        // A thread that is new, running, or blocked on a monitor keeps the loop polling every 10
        // ms. Only a park, timed or untimed, ends the loop.
        while (thread.getState() != Thread.State.WAITING && thread.getState() != Thread.State.TIMED_WAITING)
        {
            assertTrue(System.nanoTime() < deadline, thread.getName() + " never blocked");
            Thread.sleep(10);
        }
    }

    private Blocking()
    {
    }
}
