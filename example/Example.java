/*
 * Demonstrates from main the library's three pieces in turn, each printing what it observes.
 * First, a lock is released by try-with-resources. Next, per-identifier permits are shared by two
 * threads and then taken reentrantly by main. Last, a thread pool whose full queue makes a
 * submitter wait instead of failing. The steps share no state and could run in any order.
 */
import com.belbeno.concurrency.CloseableLock;
import com.belbeno.concurrency.PermitManager;
import com.belbeno.concurrency.queue.BlockThenRunPolicy;
import com.belbeno.model.identity.IIdentifier;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Shows a caller's use of the library's three jobs.
 */
public class Example
{
    /** A caller's identifier: a record defines equals and hashCode. */
    record AccountId(String name) implements IIdentifier
    {
    }

    public static void main(final String[] args) throws Exception
    {
        final ReentrantLock lock = new ReentrantLock();
        // Closing the wrapper at the end of the try releases the underlying lock, so the second
        // print sees it free even though no unlock is written.
        try (CloseableLock held = new CloseableLock(lock))
        {
            held.lock();
            System.out.println("lock held in try: " + lock.isLocked());
        }
        System.out.println("lock held after try: " + lock.isLocked());

        final PermitManager<AccountId> permits = new PermitManager<>(4, true);
        final Runnable useAccount = () ->
        {
            // A new AccountId each time still names the same permit because records compare by
            // value, so thread-2 waits here until thread-1 returns it.
            permits.obtainPermit(new AccountId("alice"));
            System.out.println(Thread.currentThread().getName() + " took the permit of alice");
            System.out.println(Thread.currentThread().getName() + " returns it");
            permits.returnPermit(new AccountId("alice"));
        };
        final Thread first = new Thread(useAccount, "thread-1");
        final Thread second = new Thread(useAccount, "thread-2");
        first.start();
        second.start();
        first.join();
        second.join();
        // The permit is reentrant for its holder: main obtains it twice and must return it twice
        // before another thread could take it.
        permits.obtainPermit(new AccountId("bob"));
        permits.obtainPermit(new AccountId("bob"));
        permits.returnPermit(new AccountId("bob"));
        permits.returnPermit(new AccountId("bob"));
        System.out.println("main took the permit of bob twice and returned it twice");
        try
        {
            // Main never obtained carol's permit, so the return is refused with
            // IllegalStateException instead of being ignored.
            permits.returnPermit(new AccountId("carol"));
        }
        catch (final IllegalStateException e)
        {
            System.out.println("IllegalStateException: " + e.getMessage());
        }

        // One worker plus a queue of one holds two tasks at a time, so later submits of the five
        // would overflow. The policy makes execute wait up to ten seconds for room, so all five
        // run.
        final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(1), new BlockThenRunPolicy(10, TimeUnit.SECONDS));
        final AtomicInteger ran = new AtomicInteger();
        for (int i = 0; i < 5; i++)
        {
            executor.execute(ran::incrementAndGet);
        }
        executor.shutdown();
        executor.awaitTermination(10, TimeUnit.SECONDS);
        System.out.println("tasks run on a pool that holds two at a time: " + ran.get() + " of 5");
        try
        {
            // After shutdown the policy rejects instead of waiting, so this submit always throws.
            executor.execute(ran::incrementAndGet);
        }
        catch (final RejectedExecutionException e)
        {
            System.out.println("RejectedExecutionException: " + e.getMessage());
        }
    }
}
