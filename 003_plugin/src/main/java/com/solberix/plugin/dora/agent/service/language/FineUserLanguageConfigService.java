/*
 * Resolves the locale for a user's request and stores or clears their language preference.
 * resolveLocale first tries the preference stored in ConversationLanguageConfig, then the
 * request's locale, and finally falls back to Chinese (China). setUserLanguage checks the tag
 * before storing it, and an empty value removes the preference instead.
 */
package com.solberix.plugin.dora.agent.service.language;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.i18n.config.ConversationLanguageConfig;
import com.solberix.plugin.conversation.i18n.config.UserLanguage;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

@AutoBind
public class FineUserLanguageConfigService implements UserLanguageConfigService {
    @Override
    public Locale resolveLocale(UserAuthority authority, HttpServletRequest httpRequest) {
        String userId = authority.getUserId();

        // Priority 1: Check if user has set a language preference
        String userLanguage = getUserLanguagePreference(userId);
        if (StringUtils.isNotEmpty(userLanguage)) {
            FineLoggerFactory.getLogger().info("Resolved user language from preference, userId={}, language={}", userId, userLanguage);
            // The stored string is turned back into a Locale. forLanguageTag does not throw, even
            // on an unreadable tag.
            return Locale.forLanguageTag(userLanguage);
        }

        // Priority 2: Parse browser Accept-Language header
        Locale browserLocale = parseBrowserLocale(httpRequest);
        if (browserLocale != null) {
            FineLoggerFactory.getLogger().info("Resolved user language from browser, userId={}, language={}", userId, browserLocale.toLanguageTag());
            return browserLocale;
        }

        // Default: Chinese (China)
        FineLoggerFactory.getLogger().info("Resolved user language to default, userId={}", userId);
        return Locale.CHINA;
    }

    @Override
    public void setUserLanguage(UserAuthority authority, String language) {
        String userId = authority.getUserId();

        // A null and an empty string both clear the stored preference.
        if (StringUtils.isEmpty(language)) {
            // Empty language = clear preference
            ConversationLanguageConfig.getInstance().removeUserLanguage(userId);
            FineLoggerFactory.getLogger().info("User language preference cleared, userId={}", userId);
            return;
        }

        // Validate BCP 47 language tag
        try {
            Locale locale = Locale.forLanguageTag(language);
            // forLanguageTag does not throw on ill-formed input. Instead, a tag it cannot read
            // yields the undetermined locale, whose tag is "und", so that case is rejected
            // explicitly.
            if (StringUtils.isEmpty(locale.toLanguageTag()) || "und".equals(locale.toLanguageTag())) {
                throw new IllegalArgumentException("Invalid language tag: " + language);
            }
        } catch (Exception e) {
            // The exception thrown just above is also caught here, so callers always get one
            // IllegalArgumentException that wraps the cause and names the raw tag.
            FineLoggerFactory.getLogger().error("Invalid language tag, userId={}, languageTag={}", userId, language, e);
            throw new IllegalArgumentException("Invalid BCP 47 language tag: " + language, e);
        }

        UserLanguage userLanguage = new UserLanguage();
        // The raw string the caller passed is stored, not the normalized form from toLanguageTag.
        userLanguage.setLanguage(language);

        ConversationLanguageConfig.getInstance().setUserLanguage(userId, userLanguage);
        FineLoggerFactory.getLogger().info("User language preference saved, userId={}, language={}", userId, language);
    }

    @Override
    public String getUserLanguagePreference(String userId) {
        UserLanguage userLanguage = ConversationLanguageConfig.getInstance().getUserLanguage(userId);
        return userLanguage != null ? userLanguage.getLanguage() : null;
    }

    private Locale parseBrowserLocale(HttpServletRequest request) {
        if (request == null) {
            return null;
        }

        try {
            Locale locale = request.getLocale();
            // Per the servlet API, getLocale falls back to the server's default locale when the
            // request has no Accept-Language header. Only a null or ROOT result reaches the
            // Chinese default.
            return (locale != null && !Locale.ROOT.equals(locale)) ? locale : null;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Failed to parse browser locale", e);
            return null;
        }
    }
}
