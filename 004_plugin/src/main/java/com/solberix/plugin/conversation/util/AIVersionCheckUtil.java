/*
 * Compares a model version string against the running plugin's version. It throws a version error
 * unless both have exactly three dot-separated parts and their first two parts are equal.
 */
package com.solberix.plugin.conversation.util;

import com.solberix.plugin.conversation.exception.AIVersionError;
import com.solberix.utils.StringUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.plugin.context.PluginContexts;

public class AIVersionCheckUtil {

    public static void checkAIVersion(String modelVersion) {
        String conversationVersion = PluginContexts.currentContext().getVersion();
        if (StringUtils.isEmpty(conversationVersion)) {
            throw new AIVersionError("empty conversationVersion");
        }
        String[] modelVersions = modelVersion.split("\\.");
        String[] envVersions = conversationVersion.split("\\.");
        // For example, model 1.2.0 against plugin 1.2.7 passes and logs a match, while 1.3.0
        // against 1.2.7 throws with both versions.
        if (modelVersions.length != 3 || envVersions.length != 3) {
            throw new AIVersionError("invalid version format");
        }
        //只检查前两位
        if (!modelVersions[0].equals(envVersions[0])
                || !modelVersions[1].equals(envVersions[1])) {
            throw new AIVersionError(modelVersion, conversationVersion);
        } else {
            FineLoggerFactory.getLogger().info("ai version matched");
        }
    }

}
