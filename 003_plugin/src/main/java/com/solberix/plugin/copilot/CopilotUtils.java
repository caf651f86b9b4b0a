/*
 * Wraps one shared Jackson mapper, rethrowing its parse and write errors as RuntimeException, and
 * compares a service version string with the running plugin's version.
 */
package com.solberix.plugin.copilot;

import com.fr.plugin.context.PluginContexts;
import com.fr.stable.StringUtils;
import com.fr.third.fasterxml.jackson.core.JsonProcessingException;
import com.fr.third.fasterxml.jackson.core.type.TypeReference;
import com.fr.third.fasterxml.jackson.databind.DeserializationFeature;
import com.fr.third.fasterxml.jackson.databind.ObjectMapper;

import org.jetbrains.annotations.NotNull;

public class CopilotUtils {
    private static final ObjectMapper MAPPER = initMapper();

    @NotNull
    private static ObjectMapper initMapper() {
        ObjectMapper objectMapper = new ObjectMapper();
        // Lets replies carry fields that the target classes lack without failing the parse.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return objectMapper;
    }

    public static <T> T parse(String json, Class<T> clazz) {
        try {
            return MAPPER.reader().readValue(json, clazz);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static <T> T parse(String json, TypeReference<T> typeRef) {
        try {
            return MAPPER.readValue(json, typeRef);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String write(Object object) {
        try {
            return MAPPER.writer().writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean checkFineAIVersion(String aiVersion) {
        String conversationVersion = PluginContexts.currentContext().getVersion();
        if (!StringUtils.isEmpty(conversationVersion) && !StringUtils.isEmpty(aiVersion)) {
            String[] aiVersions = aiVersion.split("\\.");
            String[] envVersions = conversationVersion.split("\\.");
            if (aiVersions.length == 4 && envVersions.length == 4) {
                return aiVersions[0].equals(envVersions[0]) && aiVersions[1].equals(envVersions[1]) && aiVersions[2].equals(envVersions[2]);
            }
            return false;
        }
        return false;
    }
}
