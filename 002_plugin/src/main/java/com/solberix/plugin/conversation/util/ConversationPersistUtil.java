/*
 * Tests file names against 32 hexadecimal characters; a null or empty name gives false.
 */
package com.solberix.plugin.conversation.util;

import com.fr.third.apache.logging.log4j.util.Strings;

import java.util.regex.Pattern;

public class ConversationPersistUtil {

    private static final Pattern pattenUUID = Pattern.compile("^[0-9a-fA-F]{32}");

    public static boolean isUUID(String fileName) {
        if (Strings.isEmpty(fileName)) {
            return false;
        }
        return pattenUUID.matcher(fileName).matches();
    }

    public static boolean isUUIDPrefix(String fileName) {
        if (Strings.isEmpty(fileName)) {
            return false;
        }
        // find with the ^ anchor accepts a name that begins with 32 hex characters followed by
        // anything, such as a ".bin" suffix, which isUUID rejects.
        return pattenUUID.matcher(fileName).find();
    }

}
