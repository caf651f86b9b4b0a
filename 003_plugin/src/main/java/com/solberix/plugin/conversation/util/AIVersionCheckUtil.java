/*
 * Checks that a model version is compatible with the version of the running plugin context. Any
 * mismatch, an empty plugin version or a malformed version string ends in an AIVersionError.
 */
package com.solberix.plugin.conversation.util;

import com.solberix.plugin.conversation.exception.AIVersionError;
import com.solberix.utils.StringUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.plugin.context.PluginContexts;

/**
 * AI插件版本检查
 */

public class AIVersionCheckUtil {

    public static void checkAIVersion(String modelVersion) {
        String conversationVersion = PluginContexts.currentContext().getVersion();
        if (StringUtils.isEmpty(conversationVersion)) {
            throw new AIVersionError("empty conversationVersion");
        }
        String[] modelVersions = modelVersion.split("\\.");
        String[] envVersions = conversationVersion.split("\\.");
        if (modelVersions.length == 4 && envVersions.length == 4) {
            if (!(modelVersions[0].equals(envVersions[0]) && modelVersions[1].equals(envVersions[1]) && modelVersions[2].equals(envVersions[2]))) {
                throw new AIVersionError(modelVersion, conversationVersion);
            } else {
                FineLoggerFactory.getLogger().info("ai version matched");
            }
        } else {
            throw new AIVersionError("invalid version format");
        }
    }
}
