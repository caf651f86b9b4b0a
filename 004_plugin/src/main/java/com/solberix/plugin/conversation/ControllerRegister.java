/*
 * Supplies the platform with the plugin's REST controller classes. A fixed list of seventeen
 * controllers is built, ConversationDCController is appended only in a DC environment, and the
 * list is returned as an array.
 */
package com.solberix.plugin.conversation;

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
    @Override
    public Class<?>[] getControllers() {
        // Stream.<Class<?>>of fixes the element type, so the different controller classes collect
        // into one List<Class<?>>.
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
                AIConversationApiController.class)
                .collect(Collectors.toList());
        // The environment check runs on every call, so the returned array has 18 entries in a DC
        // environment and 17 otherwise.
        if (ConversationEnvironmentUtil.isDCEnv()) {
            controllerClassList.add(ConversationDCController.class);
        }
        // An empty array argument lets toArray allocate one of the exact list size.
        return controllerClassList.toArray(new Class[0]);
    }
}
