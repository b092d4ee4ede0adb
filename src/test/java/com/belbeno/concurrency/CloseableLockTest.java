/*
 * Checks that closing a CloseableLock releases it, so that a thread other than the holder can then
 * acquire it.
 */
package com.belbeno.concurrency;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.jupiter.api.Test;

class CloseableLockTest
{
    @Test
    void closeFreesTheLockForAnotherThread() throws Exception
    {
        final CloseableLock lock = new CloseableLock(new ReentrantLock());
        lock.lock();
        try (lock)
        {
            // tryLock runs on a common-pool thread, because the reentrant holder would always
            // succeed itself. While the lock is held, that thread is refused.
            assertFalse(CompletableFuture.supplyAsync(lock::tryLock).get(30, TimeUnit.SECONDS));
        }
        // The try block's close has released the lock, so the same attempt from another thread now
        // succeeds.
        assertTrue(CompletableFuture.supplyAsync(lock::tryLock).get(30, TimeUnit.SECONDS));
    }
}
