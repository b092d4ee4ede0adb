/*
 * Wraps any Lock so it can be used in a try-with-resources block: each Lock method passes straight
 * to the wrapped lock, and close just calls unlock. The lock must be taken before the block opens,
 * because close releases it without checking that it is held.
 */
package com.belbeno.concurrency;

import com.belbeno.contracts.Contracts;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

public class CloseableLock implements AutoCloseable, Lock {


    public CloseableLock(final Lock lock) {
        m_lock = Contracts.nonNullValue(lock, "lock");
    }

    @Override
    public void lock()
    {
        m_lock.lock();
    }

    @Override
    public void lockInterruptibly() throws InterruptedException
    {
        m_lock.lockInterruptibly();
    }

    @Override
    public boolean tryLock()
    {
        return m_lock.tryLock();
    }

    @Override
    public boolean tryLock(long time, TimeUnit unit) throws InterruptedException
    {
        return m_lock.tryLock(time, unit);
    }

    @Override
    public void unlock()
    {
        m_lock.unlock();
    }

    @Override
    public Condition newCondition()
    {
        return m_lock.newCondition();
    }

    @Override
    public void close()
    {
        // Releases one hold per close.
        unlock();
    }

    private final Lock m_lock;
}
