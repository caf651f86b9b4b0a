/*
 * Supplies the plugin's HTTP controller classes to the decision platform, and getControllers turns
 * the list from getControllerClasses into an array. That list is rebuilt on every call from a
 * fixed set of classes, followed by the auth controllers from DoraAuthControllerProviders, then
 * DoraAgentAuthConfigController, then the passport extension controllers. ConversationDCController
 * is added last, and only when ConversationEnvironmentUtil reports a DC environment. Duplicates
 * are removed at the end with each class kept at its first position, so registration order follows
 * the order of these steps.
 */
package com.solberix.plugin.conversation;

import com.solberix.plugin.assistant.general.AIAssistantResourceController;
import com.solberix.plugin.assistant.general.AIDocStreamController;
import com.solberix.plugin.assistant.general.AIGeneralController;
import com.solberix.plugin.assistant.general.AIModelConfigController;
import com.solberix.plugin.chat.dashboard.ChatDashboardApiController;
import com.solberix.plugin.chat.dashboard.ChatDashboardConfigController;
import com.solberix.plugin.chat.dashboard.ChatDashboardDataController;
import com.solberix.plugin.chat.dashboard.ChatDashboardSessionController;
import com.solberix.plugin.conversation.api.AIConversationApiController;
import com.solberix.plugin.conversation.api.AIConversationToolController;
import com.solberix.plugin.conversation.util.ConversationEnvironmentUtil;
import com.solberix.plugin.dora.auth.support.DoraAuthControllerProviders;
import com.solberix.plugin.dora.controller.AgentChatController;
import com.solberix.plugin.dora.controller.AgentCommonConfigController;
import com.solberix.plugin.dora.controller.AgentConfigController;
import com.solberix.plugin.dora.controller.AgentLimitController;
import com.solberix.plugin.dora.controller.AgentMonitorController;
import com.solberix.plugin.dora.controller.AgentShareController;
import com.solberix.plugin.dora.controller.AgentTagController;
import com.solberix.plugin.dora.controller.AgentWorkspaceController;
import com.solberix.plugin.dora.controller.DataCenterController;
import com.solberix.plugin.dora.controller.DataCenterFileController;
import com.solberix.plugin.dora.controller.DoraAgentAuthConfigController;
import com.solberix.plugin.dora.controller.DoraAuditLogController;
import com.solberix.plugin.dora.controller.DoraBenchmarkController;
import com.solberix.plugin.dora.controller.DoraResourceController;
import com.solberix.plugin.dora.controller.DoraShareConfigController;
import com.solberix.plugin.dora.controller.DoraSystemStatusController;
import com.solberix.plugin.dora.controller.DoralFineResourceController;
import com.solberix.plugin.dora.controller.FRConnectionManageController;
import com.solberix.plugin.dora.controller.FREmbedUrlController;
import com.solberix.plugin.dora.controller.FRLoginController;
import com.solberix.plugin.dora.controller.FRProxyController;
import com.solberix.plugin.dora.controller.KnowledgeHubController;
import com.solberix.plugin.dora.controller.LLMConfigController;
import com.solberix.plugin.dora.controller.MCPConfigController;
import com.solberix.plugin.dora.controller.OpenClawAgentConnectionController;
import com.solberix.plugin.dora.controller.OpenClawAgentIntegrationController;
import com.solberix.plugin.dora.controller.OpenClawKeyManageController;
import com.solberix.plugin.dora.controller.PptxTemplateController;
import com.solberix.plugin.dora.controller.ReportSkillController;
import com.solberix.plugin.dora.controller.ResourceLibraryController;
import com.solberix.plugin.dora.controller.ScheduledExecutionRecordController;
import com.solberix.plugin.dora.controller.ScheduledPushJobCallbackController;
import com.solberix.plugin.dora.controller.ScheduledPushNotificationController;
import com.solberix.plugin.dora.controller.ScheduledTaskController;
import com.solberix.plugin.dora.controller.SkillController;
import com.solberix.plugin.dora.controller.SkillCustomController;
import com.solberix.plugin.dora.controller.SkillStagingController;
import com.solberix.plugin.dora.controller.SubjectManageController;
import com.solberix.plugin.dora.controller.UserLanguageController;
import com.solberix.plugin.dora.controller.UserMemoryController;
import com.solberix.plugin.dora.controller.mcp.McpToolController;
import com.solberix.plugin.dora.im.controller.IMWebhookProxyController;
import com.solberix.plugin.dora.im.controller.ImBindingManageController;
import com.solberix.plugin.dora.im.controller.ImGatewayIntegrationController;
import com.solberix.plugin.dora.im.controller.ImMonitorRecordController;
import com.solberix.plugin.dora.im.controller.ImSessionController;
import com.solberix.plugin.dora.passport.DoraPassportExtensionResolver;
import com.fr.decision.fun.impl.AbstractControllerRegisterProvider;
import com.fr.intelli.record.Focus;
import com.fr.intelli.record.Original;
import com.fr.record.analyzer.EnableMetrics;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@EnableMetrics
public class ControllerRegister extends AbstractControllerRegisterProvider {

    /**
     * Builds a new list on each call and copies it with toArray(new Class[0]), which sizes the
     * array to the list. Element order is kept, so the array lists controllers in the order
     * getControllerClasses produces them.
     */
    @Focus(id = "com.solberix.plugin.ai.data.agent", text = "", source = Original.PLUGIN)
    @Override
    public Class<?>[] getControllers() {
        return getControllerClasses().toArray(new Class[0]);
    }

    /**
     * Because it is public and static, the list can be obtained without a provider instance. Each
     * call builds its own list, so no result is shared between calls, and the environment check
     * inside is repeated every time.
     */
    public static List<Class<?>> getControllerClasses() {
        // The explicit <Class<?>> type argument fixes the stream's element type, so the collected
        // list is a List<Class<?>> that the later add and addAll calls fit. Simple names without
        // an import here, such as AIConversationController, resolve to classes in this same
        // package. A new controller needs its class literal added to this list, and its position
        // sets its place in the registration order unless it already occurs earlier.
        List<Class<?>> controllerClassList = Stream.<Class<?>>of(
                AIConversationSessionController.class,
                AIConversationInputController.class,
                AIConversationController.class,
                SubjectSchemaController.class,
                ConversationConfigController.class,
                SubjectController.class,
                ConversationSubjectController.class,
                ConversationAuthController.class,
                ConversationMobileController.class,
                SubjectPreLoadConfigController.class,
                AIConversationExternalController.class,
                ConversationResourceController.class,
                ConversationLicenseController.class,
                AIConversationForceController.class,
                ConversationMonitorController.class,
                AIConversationStreamController.class,
                AIConversationApiController.class,
                ConversationDataTagController.class,
                AIDocStreamController.class,
                AIModelConfigController.class,
                ConversationUserController.class,
                AIGeneralController.class,
                AIAssistantResourceController.class,
                AIConversationAgentApiController.class,
                ChatDashboardSessionController.class,
                ChatDashboardConfigController.class,
                ConversationResultPersistController.class,
                ConversationSessionHistoryController.class,
                ChatDashboardApiController.class,
                AIConversationToolController.class,
                BenchmarkController.class,
                BenchmarkV2Controller.class,
                LLMConfigController.class,
                SkillController.class,
                ReportSkillController.class,
                PptxTemplateController.class,
                ChatDashboardDataController.class,
                AgentConfigController.class,
                AgentCommonConfigController.class,
                AgentTagController.class,
                AgentWorkspaceController.class,
                OpenClawAgentIntegrationController.class,
                OpenClawKeyManageController.class,
                OpenClawAgentConnectionController.class,
                KnowledgeHubController.class,
                ResourceLibraryController.class,
                AgentChatController.class,
                AgentShareController.class,
                DoraResourceController.class,
                DoraShareConfigController.class,
                DoraAuditLogController.class,
                DoralFineResourceController.class,
                DataCenterController.class,
                DataCenterFileController.class,
                SubjectManageController.class,
                AgentMonitorController.class,
                DoraBenchmarkController.class,
                UserLanguageController.class,
                UserMemoryController.class,
                ScheduledTaskController.class,
                ScheduledExecutionRecordController.class,
                ScheduledPushNotificationController.class,
                McpToolController.class,
                FRConnectionManageController.class,
                FRLoginController.class,
                FREmbedUrlController.class,
                FRProxyController.class,
                MCPConfigController.class,
                ImBindingManageController.class,
                ImGatewayIntegrationController.class,
                ImSessionController.class,
                ImMonitorRecordController.class,
                SkillCustomController.class,
                SkillStagingController.class,
                IMWebhookProxyController.class,
                DoraSystemStatusController.class,
                AgentLimitController.class,
                ScheduledPushJobCallbackController.class
        ).collect(Collectors.toList());
        // Provider-supplied auth controllers are appended after the fixed set. If any of them also
        // occurs in the fixed set, the distinct step at the end keeps only the earlier copy.
        controllerClassList.addAll(DoraAuthControllerProviders.controllers());
        // Added unconditionally on its own, after the auth provider controllers.
        controllerClassList.add(DoraAgentAuthConfigController.class);
        // The passport extension controllers follow. Like the auth providers, any of them already
        // present earlier is collapsed by the final distinct step.
        controllerClassList.addAll(DoraPassportExtensionResolver.controllers());
        // ConversationDCController is registered only in a DC environment; outside it the class is
        // left out of the list entirely.
        if (ConversationEnvironmentUtil.isDCEnv()) {
            controllerClassList.add(ConversationDCController.class);
        }
        // distinct compares Class objects with equals and keeps the first occurrence in encounter
        // order. Example: a fixed list [A, B] plus a provider list [B, C] gives [A, B, C], with B
        // at its original position.
        return controllerClassList.stream().distinct().collect(Collectors.toList());
    }
}
