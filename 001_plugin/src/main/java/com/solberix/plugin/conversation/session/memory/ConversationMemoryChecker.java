/*
 * Contract for a memory-load check; the implementation here reports overload by throwing.
 */
package com.solberix.plugin.conversation.session.memory;

public interface ConversationMemoryChecker {

    void checkMemoryLimit();
}
