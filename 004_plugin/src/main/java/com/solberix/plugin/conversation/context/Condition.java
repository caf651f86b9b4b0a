/*
 * Check whose matches result decides whether a bound class is instantiated.
 */
package com.solberix.plugin.conversation.context;

public interface Condition {
    boolean matches();
}
