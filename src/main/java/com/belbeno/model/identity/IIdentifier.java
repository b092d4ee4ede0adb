package com.belbeno.model.identity;

/**
 * This interface represents the identity of an object that permits are issued for. PermitManager keys
 * permits by <code>equals</code> and <code>hashCode</code>, so an implementation defines both: equal
 * identifiers share one permit.
 */
public interface IIdentifier
{
}
