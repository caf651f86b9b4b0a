/*
 * Supplier whose get may throw the checked exception type E.
 */
package com.solberix.plugin.conversation.auth;

@FunctionalInterface
public interface ExceptionalSupplier<T, E extends Exception> {
    T get() throws E;
}
