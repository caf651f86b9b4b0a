package com.solberix.plugin.conversation.i18n.utils;

import com.solberix.plugin.conversation.i18n.config.ConversationLanguageConfig;
import com.solberix.plugin.conversation.i18n.config.UserLanguage;

import java.util.Locale;

public class ConversationI18nUtils {
    @Deprecated
    public static Locale getLanguage(String userId) {
        ConversationLanguageConfig languageConfig = ConversationLanguageConfig.getInstance();
        boolean enableUserCustom = languageConfig.getEnableUserCustom();
        String defaultLanguage = languageConfig.getDefaultLanguage();
        // The user's own language is used only when custom languages are enabled and the user has
        // a record. Otherwise the default tag applies.
        if (enableUserCustom) {
            UserLanguage userLanguage = languageConfig.getUserLanguage(userId);
            if (userLanguage != null) {
                return Locale.forLanguageTag(userLanguage.getLanguage());
            }
        }
        return Locale.forLanguageTag(defaultLanguage);
    }
}
