/*
 * Exercises PermitManager through threads that obtain and return permits keyed by equal Id values.
 * CountDownLatches and awaitParked tell a thread that is waiting for a permit apart from one that
 * has it.
 */
package com.belbeno.concurrency;

import static com.belbeno.concurrency.Blocking.awaitParked;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.model.identity.IIdentifier;

import java.lang.ref.WeakReference;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class PermitManagerTest
{
    /**
     * The record's generated equals and hashCode make two Id instances with the same value name
     * one permit.
     */
    record Id(int value) implements IIdentifier
    {
    }

    /** Starts a thread that obtains the permit, counts down, waits for release and returns it. */
    private Thread holder(final Id id, final CountDownLatch obtained, final CountDownLatch release)
    {
        final Thread thread = new Thread(() ->
        {
            m_permits.obtainPermit(id);
            obtained.countDown();
            try
            {
                release.await();
            }
            catch (final InterruptedException e)
            {
                // Restoring the interrupt flag still lets the thread fall through and return its
                // permit, so a waiting test is not left stuck.
                Thread.currentThread().interrupt();
            }
            m_permits.returnPermit(id);
        });
        thread.start();
        return thread;
    }

    @Test
    void anEqualIdWaitsForTheHolderAndAnotherIdDoesNot() throws Exception
    {
        m_permits.obtainPermit(new Id(1));
        final CountDownLatch obtained = new CountDownLatch(1);
        // A release latch already at zero makes the holder return the permit as soon as it gets
        // it.
        final Thread waiter = holder(new Id(1), obtained, new CountDownLatch(0));
        awaitParked(waiter);
        // The waiter is parked and has not counted down, so it is blocked inside obtainPermit
        // rather than past it.
        assertEquals(1, obtained.getCount());

        // A permit for a different Id must be granted while Id 1 is held. A block here fails the
        // test through the 30-second get timeout.
        CompletableFuture.runAsync(() -> m_permits.obtainPermit(new Id(2))).get(30, TimeUnit.SECONDS);

        m_permits.returnPermit(new Id(1));
        assertTrue(obtained.await(30, TimeUnit.SECONDS));
        waiter.join(30_000);
    }

    @Test
    void thePermitIsReentrantForItsHolder() throws Exception
    {
        final Id id = new Id(1);
        m_permits.obtainPermit(id);
        m_permits.obtainPermit(id);
        // After one of two obtains is returned, the test thread still holds the permit, so the new
        // waiter must park.
        m_permits.returnPermit(id);
        final CountDownLatch obtained = new CountDownLatch(1);
        final Thread waiter = holder(id, obtained, new CountDownLatch(0));
        awaitParked(waiter);
        assertEquals(1, obtained.getCount());

        m_permits.returnPermit(id);
        assertTrue(obtained.await(30, TimeUnit.SECONDS));
        waiter.join(30_000);
    }

    @Test
    void returningAPermitNotHeldByTheCallerThrows() throws Exception
    {
        // Id 1 has never been obtained here, so the return has nothing to release.
        assertThrows(IllegalStateException.class, () -> m_permits.returnPermit(new Id(1)));

        final CountDownLatch obtained = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        final Thread other = holder(new Id(1), obtained, release);
        assertTrue(obtained.await(30, TimeUnit.SECONDS));
        // Another thread now holds Id 1, and a return from this thread is still refused.
        assertThrows(IllegalStateException.class, () -> m_permits.returnPermit(new Id(1)));
        release.countDown();
        other.join(30_000);
    }

    @Test
    void aReturnedPermitKeepsNoReferenceToItsObject() throws Exception
    {
        Id id = new Id(1);
        final WeakReference<Id> reference = new WeakReference<>(id);
        m_permits.obtainPermit(id);
        m_permits.returnPermit(id);
        // Clearing the only strong reference leaves just the manager that could keep the Id alive.
        id = null;
        // Garbage collection is only requested, so up to fifty rounds with short pauses give the
        // collector time to clear the weak reference.
        for (int i = 0; i < 50 && reference.get() != null; i++)
        {
            System.gc();
            Thread.sleep(10);
        }
        assertNull(reference.get());
    }

    /**
     * JUnit creates a new test instance per method, so every test starts with an empty manager.
     */
    private final PermitManager<Id> m_permits = new PermitManager<>(4, true);
}
