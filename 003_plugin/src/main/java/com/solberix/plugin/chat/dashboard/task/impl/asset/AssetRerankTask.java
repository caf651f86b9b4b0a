/*
 * Scoring step that only sends a localized thinking message through the context; it does no
 * ranking itself.
 */
package com.solberix.plugin.chat.dashboard.task.impl.asset;

import com.solberix.plugin.ai.base.task.TaskContext;
import com.solberix.plugin.ai.base.task.impl.AbstractTask;

public class AssetRerankTask extends AbstractTask {
    @Override
    public String getType() {
        return "SCORE";
    }

    @Override
    public void realExecute(TaskContext context) throws Exception {
        thinking(context, getLocalTextByDefault("Fine-Plugin-ChatBI_Asset_Retrieval_Score_Info"));
    }
}
