/*
 * Rebuilds the subject preload schedule from the stored DataCenterConfig values through
 * DcScheduleService when the module launches. It logs whether that worked, and shutdown does
 * nothing.
 */
package com.solberix.plugin.dora.agent.service.datacenter.schedule;

import com.solberix.plugin.ai.base.launch.AIModuleLauncher;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.service.datacenter.DcScheduleService;
import com.fr.log.FineLoggerFactory;

/**
 * DC Agent 启动时注册默认主题刷新调度。
 *
 */
@AutoBind
public class DataCenterScheduleLauncher implements AIModuleLauncher {

    @Override
    public void launch() {
        // Any exception is logged and swallowed, so a bad schedule setting or a failed commit does
        // not make launch() throw.
        try {
            ConversationContext.getBean(DcScheduleService.class).restartSubjectPreloadScheduleFromConfig();
            FineLoggerFactory.getLogger().info("[DataCenter] launcher registered subject preload schedule");
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[DataCenter] launcher failed to register subject preload schedule", e);
        }
    }

    @Override
    public void shutdown() {
    }
}
