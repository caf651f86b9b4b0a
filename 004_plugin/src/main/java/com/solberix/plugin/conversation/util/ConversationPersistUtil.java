/*
 * Recognises persisted file names that are, or begin with, 32 hexadecimal characters; null or
 * empty names are rejected.
 */
package com.solberix.plugin.conversation.util;

import com.fr.third.apache.logging.log4j.util.Strings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConversationPersistUtil {
    /**
     * Only the start is anchored: matches() needs the whole name to be the 32 characters, while
     * find() also accepts a trailing suffix such as ".json".
     */
    private static final Pattern pattenUUID = Pattern.compile("^[0-9a-fA-F]{32}");


    public static boolean isUUID(String fileName) {
        if (Strings.isEmpty(fileName)) {
            return false;
        }
        Matcher matcher = pattenUUID.matcher(fileName);
        return matcher.matches();
    }

    public static boolean isUUIDPrefix(String fileName) {
        if (Strings.isEmpty(fileName)) {
            return false;
        }
        Matcher matcher = pattenUUID.matcher(fileName);
        return matcher.find();
    }
}
