package com.belbeno.concurrency;

import com.google.common.util.concurrent.Striped;
import com.belbeno.contracts.Contracts;
import com.belbeno.model.identity.IIdentifier;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class represents a permit manager used to obtain limiting concurrent access to a particular object with
 * permits. Permits are reentrant for the thread holding them.
 */
public class PermitManager<T extends IIdentifier> implements IPermitManager<T>
{
    /**
     * Creates a new permit manager.
     * @param expectedConcurrency
     *  The expected concurrency for the lock stripe to minimize contention.
     * @param fair
     *  true if the permit manager should use fair locks.
     */
    public PermitManager(final int expectedConcurrency, final boolean fair)
    {
        m_permitMapLock = Striped.lazyWeakLock(expectedConcurrency);
        m_permitMap = new ConcurrentHashMap<T, ReentrantLock>();
        m_lockReferenceCount = new ConcurrentHashMap<T, AtomicInteger>();
        m_fair = fair;
    }

    @Override
    public void obtainPermit(T object)
    {
        // The stripe lock for this object guards its map entry and reference count, so two threads
        // never create separate permits for the same object.
        Lock permitMapModificationLock = m_permitMapLock.get(Contracts.nonNullValue(object, "object"));
        permitMapModificationLock.lock();
        ReentrantLock permit = null;
        try
        {
            // The count is raised before waiting on the permit. A concurrent returnPermit then
            // sees this waiter and keeps the entry it is about to lock.
            incrementLockReferenceCount(object);
            permit = m_permitMap.get(object);
            if (permit == null)
            {
                permit = new ReentrantLock(m_fair);
                m_permitMap.put(object, permit);
            }
        }
        finally
        {
            // Released before blocking on the permit. Holding it would stop the current holder
            // from returning the permit, since returnPermit needs the same stripe lock.
            permitMapModificationLock.unlock();
        }
        // A thread that already holds this permit takes another hold at once.
        permit.lock();
    }

    @Override
    public void returnPermit(T object)
    {
        Lock permitMapModLock = m_permitMapLock.get(Contracts.nonNullValue(object, "object"));
        permitMapModLock.lock();
        ReentrantLock permit;
        try
        {
            permit = m_permitMap.get(object);
            if (permit == null)
            {
                throw new IllegalStateException("The object " + object.toString() + " does not have a permit granted.");
            }
            if (!permit.isHeldByCurrentThread())
            {
                throw new IllegalStateException("The object " + object.toString() + " lock is null or isn't " +
                        "owned by the current thread.");
            }
            decrementLockReferenceCount(object);
            // The entries are dropped only when no holder or waiter remains. For example, two obtains
            // by one thread give a count of 2, and the first return leaves 1 and keeps the entries.
            if(getLockReferenceCount(object) == 0)
            {
                m_permitMap.remove(object);
                m_lockReferenceCount.remove(object);
            }
        }
        finally
        {
            permitMapModLock.unlock();
        }
        // Runs after the stripe lock is released. A lock already removed from the map is still
        // unlocked here, so no hold is left behind.
        permit.unlock();
    }

    private void decrementLockReferenceCount(T object)
    {
        AtomicInteger value = m_lockReferenceCount.get(object);
        if (value == null)
        {
            m_lockReferenceCount.put(object, new AtomicInteger(0));
        }
        else
        {
            value.addAndGet(-1);
        }
    }

    private void incrementLockReferenceCount(T object)
    {
        AtomicInteger value = m_lockReferenceCount.get(object);
        if (value == null)
        {
            m_lockReferenceCount.put(object, new AtomicInteger(1));
        }
        else
        {
            value.addAndGet(1);
        }
    }

    private int getLockReferenceCount(T object)
    {
        AtomicInteger value = m_lockReferenceCount.get(object);
        if (value == null)
        {
            value = new AtomicInteger();
            m_lockReferenceCount.put(object, value);
        }
        return value.get();
    }



    private Map<T, AtomicInteger> m_lockReferenceCount;
    private Striped<Lock> m_permitMapLock;
    private Map<T, ReentrantLock> m_permitMap;
    private boolean m_fair;
}
