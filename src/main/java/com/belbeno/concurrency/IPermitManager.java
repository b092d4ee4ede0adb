package com.belbeno.concurrency;

/**
 *
 * This interface represents a class that is capable of managing the issuance
 * and return of permits to use a specific object.
 * @param <T>
 * The type of object issued the permit.
 */
public interface IPermitManager<T>
{
    /**
     * Obtain a permit for the object.
     *
     * @param object
     * The object requiring a permit.
     */
    void obtainPermit(T object);

    /**
     * Returns a permit for the object.
     *
     * @param object
     * The object which a permit is being returned for.
     */
    void returnPermit(T object);
}
