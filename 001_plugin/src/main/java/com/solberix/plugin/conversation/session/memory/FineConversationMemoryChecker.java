/*
 * Guards conversation work against heap pressure by reading the platform's runtime memory load and
 * throwing AIMemoryHighLoadException when that reading is high; it keeps no usage totals of its
 * own.
 */
package com.solberix.plugin.conversation.session.memory;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.AIMemoryHighLoadException;
import com.fr.decision.system.monitor.gc.load.RuntimeMemoryLoad;

@AutoBind
public class FineConversationMemoryChecker implements ConversationMemoryChecker {
    public final static double TOTAL_MEMORY_FACTOR = 0.8;
    private final ConversationMemoryManager memoryManager = ConversationContext.getBean(ConversationMemoryManager.class);

    @Override
    public void checkMemoryLimit() {
        // No threshold is applied here; the monitor's own isHigh decision is final.
        if (RuntimeMemoryLoad.getInstance().get().isHigh()) {
            throw new AIMemoryHighLoadException();
        }
    }
}
