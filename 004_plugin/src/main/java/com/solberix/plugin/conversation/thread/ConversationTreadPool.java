/*
 * Shared contract: each pool takes a task to run on its own thread.
 */
package com.solberix.plugin.conversation.thread;

public interface ConversationTreadPool {
    void submit(Runnable runnable);
}
