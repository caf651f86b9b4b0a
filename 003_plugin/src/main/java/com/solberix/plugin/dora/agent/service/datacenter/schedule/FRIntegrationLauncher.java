package com.solberix.plugin.dora.agent.service.datacenter.schedule;

import com.solberix.plugin.ai.base.launch.AIModuleLauncher;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.fr.log.FineLoggerFactory;

/**
 * FR-integration launcher. Registers the FR token-refresh schedule on launch;
 * a registration failure is logged and does not abort the launch.
 */
@AutoBind
public class FRIntegrationLauncher implements AIModuleLauncher {

    /**
     * register() rethrows on failure, but it is caught here and only logged, so launch() always
     * returns normally and the other launchers still run.
     */
    @Override
    public void launch() {
        try {
            ConversationContext.getBean(FRTokenRefreshScheduleService.class).register();
            FineLoggerFactory.getLogger().info(
                    "[FRIntegration] launcher registered FR token refresh schedule");
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(
                    "[FRIntegration] launcher failed to register schedule", e);
        }
    }

    /**
     * Nothing is torn down, so the token refresh job stays in the scheduler after shutdown.
     */
    @Override
    public void shutdown() {
    }
}
