package com.solberix.plugin.conversation.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads files that ship inside the plug-in, such as the widget and theme templates, by their
 * class-path location.
 */
public class ConversationPluginFileUtils {

    private ConversationPluginFileUtils() {
    }

    /**
     * Reads a bundled file as UTF-8 text. A missing file or a read failure is rethrown as a
     * RuntimeException naming the path.
     */
    public static String readFileAsString(String path) {
        try (InputStream inputStream = ConversationPluginFileUtils.class.getClassLoader().getResourceAsStream(path)) {
            if (inputStream == null) {
                throw new RuntimeException("plugin file not found: " + path);
            }
            return new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException("failed to read plugin file: " + path, e);
        }
    }
}
