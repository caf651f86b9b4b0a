/*
 * Tells the platform which controller classes this plugin provides. getControllers turns the list
 * from getControllerClasses into an array for the provider. getControllerClasses builds that list
 * of 24 classes from this package and the general assistant package. It appends
 * ConversationDCController as a 25th entry only when ConversationEnvironmentUtil.isDCEnv() is
 * true.
 */
package com.solberix.plugin.conversation;

import com.solberix.plugin.assistant.general.AIAssistantResourceController;
import com.solberix.plugin.assistant.general.AIDocStreamController;
import com.solberix.plugin.assistant.general.AIGeneralController;
import com.solberix.plugin.assistant.general.AIModelConfigController;
import com.solberix.plugin.conversation.api.AIConversationApiController;
import com.solberix.plugin.conversation.util.ConversationEnvironmentUtil;
import com.fr.decision.fun.impl.AbstractControllerRegisterProvider;
import com.fr.intelli.record.Focus;
import com.fr.intelli.record.Original;
import com.fr.record.analyzer.EnableMetrics;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@EnableMetrics
public class ControllerRegister extends AbstractControllerRegisterProvider {

    @Focus(id = "com.solberix.plugin.conversation", text = "", source = Original.PLUGIN)
    public Class<?>[] getControllers() {
        // A zero-length array is passed so that toArray allocates one sized to the list, for
        // example 24 or 25 entries.
        return getControllerClasses().toArray(new Class<?>[0]);
    }

    public static List<Class<?>> getControllerClasses() {
        // Each call builds a fresh list in the order written here, so the environment check below
        // is made again on every call.
        List<Class<?>> controllerClassList = Stream.of(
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
                AIConversationAgentApiController.class
        ).collect(Collectors.toList());
        // The DC-only controller is appended last, after the fixed set, so whether it is present
        // depends on the environment at the time of the call.
        if (ConversationEnvironmentUtil.isDCEnv()) {
            controllerClassList.add(ConversationDCController.class);
        }
        return controllerClassList;
    }
}
