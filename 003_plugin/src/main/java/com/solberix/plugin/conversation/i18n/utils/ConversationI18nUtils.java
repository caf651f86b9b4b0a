/*
 * Resolves which Locale a conversation user should get. The deprecated path reads the plugin's
 * language configuration with optional per-user overrides. The current path asks the user's
 * authority info and falls back to the global locale and then Locale.CHINA.
 */
package com.solberix.plugin.conversation.i18n.utils;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.exception.platform.FineAuthorityExecuteException;
import com.solberix.plugin.conversation.i18n.config.ConversationLanguageConfig;
import com.solberix.plugin.conversation.i18n.config.UserLanguage;

import com.fr.i18n.LanguageConfig;
import com.fr.log.FineLoggerFactory;

import java.util.Locale;

public class ConversationI18nUtils {
    @Deprecated
    public static Locale getLanguage(String userId) {
        ConversationLanguageConfig languageConfig = ConversationLanguageConfig.getInstance();
        boolean enableUserCustom = languageConfig.getEnableUserCustom();
        String defaultLanguage = languageConfig.getDefaultLanguage();
        // A per-user language is used only when custom languages are enabled and a record exists
        // for this id. Otherwise the configured default tag is parsed.
        if (enableUserCustom) {
            UserLanguage userLanguage = languageConfig.getUserLanguage(userId);
            if (userLanguage != null) {
                return Locale.forLanguageTag(userLanguage.getLanguage());
            }
        }
        return Locale.forLanguageTag(defaultLanguage);
    }

    public static Locale getLanguageFromUserAuthority(UserAuthority userAuthority){
        Locale defaultLanguage= LanguageConfig.getInstance().getLocale();
        // If getInfo fails, the error is logged and the global locale stays. If userLocale returns
        // null, it replaces the global locale and the method returns Locale.CHINA.
        try {
            defaultLanguage = userAuthority.getInfo().userLocale();
        } catch (FineAuthorityExecuteException e) {
            FineLoggerFactory.getLogger().error("FineAuthorityExecuteException", e);
        }
        if(defaultLanguage==null){
            return Locale.CHINA;
        }
        return defaultLanguage;

    }
}
