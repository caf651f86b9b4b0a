/*
 * Declares a single entry point that runs an agent, taking no arguments and returning nothing.
 */
package com.solberix.plugin.conversation.session.agent.executor;

public interface AgentExecutor {
    void execute();
}
