/*
 * Keeps one DoraRequestPrincipal per thread in a static ThreadLocal, reached only through the
 * static set, get and clear methods.
 */
package com.solberix.plugin.dora.auth.model;

public final class DoraRequestSecurityContext {

    private static final ThreadLocal<DoraRequestPrincipal> HOLDER = new ThreadLocal<DoraRequestPrincipal>();

    private DoraRequestSecurityContext() {
    }

    public static void set(DoraRequestPrincipal principal) {
        HOLDER.set(principal);
    }

    public static DoraRequestPrincipal get() {
        return HOLDER.get();
    }

    /**
     * Removes this thread's entry, so get returns null until set is called again on the same
     * thread.
     */
    public static void clear() {
        HOLDER.remove();
    }
}
