/*
 * Registers through @AutoBind an AIModuleLauncher whose launch and shutdown hooks do nothing,
 * fetching the TaskPlanner bean from ConversationContext at construction.
 */
package com.solberix.plugin.conversation;

import com.solberix.plugin.ai.base.launch.AIModuleLauncher;
import com.solberix.plugin.ai.base.task.TaskPlanner;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;

@AutoBind
public class ChatConversationLauncher implements AIModuleLauncher {

    private final TaskPlanner taskPlanner = ConversationContext.getBean(TaskPlanner.class);

    @Override
    public void launch() {

    }

    @Override
    public void shutdown() {

    }
}
