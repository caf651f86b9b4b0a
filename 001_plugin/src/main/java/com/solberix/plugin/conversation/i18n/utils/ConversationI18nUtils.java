/*
 * Picks a locale for a user: the user's own locale, or the configured system locale if the lookup
 * throws, or Locale.CHINA when the result is null.
 */
package com.solberix.plugin.conversation.i18n.utils;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.exception.platform.FineAuthorityExecuteException;
import com.fr.i18n.LanguageConfig;
import com.fr.log.FineLoggerFactory;

import java.util.Locale;

public class ConversationI18nUtils {

    public static Locale getLanguageFromUserAuthority(UserAuthority userAuthority){
        Locale defaultLanguage= LanguageConfig.getInstance().getLocale();
        try {
            // A null user locale overwrites the system default here, so that case ends in
            // Locale.CHINA rather than the configured locale.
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
