/*
 * Chooses the Locale for a user and keeps each user's language preference in the
 * ConversationLanguageConfig singleton. resolveLocale tries the stored preference first, then the
 * request's locale, then falls back to Locale.CHINA. The overload that takes an explicit tag uses
 * that tag when it is non-blank and parses it strictly. setUserLanguage checks a tag before
 * storing it and clears the preference when given an empty one, and getUserLanguagePreference
 * reads it back for resolveLocale.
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
    public Locale resolveLocale(UserAuthority userAuthority, HttpServletRequest request) {
        // A stored tag wins over the browser locale and is parsed with the lenient
        // Locale.forLanguageTag, which does not throw on malformed syntax.
        String userLanguageTag = getUserLanguagePreference(userAuthority.getUserId());
        if (StringUtils.isNotEmpty(userLanguageTag)) {
            FineLoggerFactory.getLogger().info(
                    "Resolved user language from preference, userId={}, language={}",
                    userAuthority.getUserId(),
                    userLanguageTag);
            return Locale.forLanguageTag(userLanguageTag);
        }

        Locale browserLocale = parseBrowserLocale(request);
        if (browserLocale != null) {
            FineLoggerFactory.getLogger().info(
                    "Resolved user language from browser, userId={}, language={}",
                    userAuthority.getUserId(),
                    browserLocale.toLanguageTag());
            return browserLocale;
        }

        FineLoggerFactory.getLogger().info("Resolved user language to default, userId={}", userAuthority.getUserId());
        return Locale.CHINA;
    }

    @Override
    public Locale resolveLocale(UserAuthority userAuthority, HttpServletRequest request, String requestedLanguageTag) {
        // A null, empty or whitespace-only tag falls back to the stored or browser locale; any
        // other tag must parse, so a malformed explicit tag raises IllegalArgumentException
        // instead of falling back.
        if (StringUtils.isEmpty(requestedLanguageTag) || StringUtils.isEmpty(requestedLanguageTag.trim())) {
            return resolveLocale(userAuthority, request);
        }
        return parseLanguageTag(requestedLanguageTag);
    }

    @Override
    public void setUserLanguage(UserAuthority userAuthority, String languageTag) {
        String userId = userAuthority.getUserId();
        // An empty tag clears the preference, so later resolveLocale calls fall through to the
        // browser locale or the default.
        if (StringUtils.isEmpty(languageTag)) {
            ConversationLanguageConfig.getInstance().removeUserLanguage(userId);
            FineLoggerFactory.getLogger().info("User language preference cleared, userId={}", userId);
            return;
        }

        try {
            // forLanguageTag does not throw on bad syntax; for input it cannot use at all it
            // yields a root locale whose tag is "und", so that result is the test for an invalid
            // tag.
            Locale locale = Locale.forLanguageTag(languageTag);
            if (StringUtils.isEmpty(locale.toLanguageTag()) || "und".equals(locale.toLanguageTag())) {
                throw new IllegalArgumentException("Invalid language tag: " + languageTag);
            }
        } catch (Exception e) {
            // The IllegalArgumentException thrown just above is caught here too, so every
            // rejection is logged and surfaces as one IllegalArgumentException that wraps its
            // cause.
            FineLoggerFactory.getLogger().error(
                    "Invalid language tag, userId={}, languageTag={}",
                    userId,
                    languageTag,
                    e);
            throw new IllegalArgumentException("Invalid BCP 47 language tag: " + languageTag, e);
        }

        UserLanguage userLanguage = new UserLanguage();
        // The string is stored as given, not as locale.toLanguageTag(), so it is parsed again on
        // each resolveLocale call.
        userLanguage.setLanguage(languageTag);

        ConversationLanguageConfig.getInstance().setUserLanguage(userId, userLanguage);
        FineLoggerFactory.getLogger().info("User language preference saved, userId={}, language={}", userId, languageTag);
    }

    @Override
    public String getUserLanguagePreference(String userId) {
        UserLanguage userLanguage = ConversationLanguageConfig.getInstance().getUserLanguage(userId);
        // Returns null when the user has no stored record.
        return userLanguage != null ? userLanguage.getLanguage() : null;
    }

    private Locale parseBrowserLocale(HttpServletRequest request) {
        if (request == null) {
            return null;
        }
        try {
            // For a request without an Accept-Language header, a servlet container returns its
            // default locale, so this step rarely yields null; only a null or root locale is
            // rejected.
            Locale locale = request.getLocale();
            return locale != null && !Locale.ROOT.equals(locale) ? locale : null;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Failed to parse browser locale", e);
            return null;
        }
    }

    private Locale parseLanguageTag(String languageTag) {
        try {
            // Locale.Builder is strict, unlike forLanguageTag: a malformed tag throws
            // IllformedLocaleException, a RuntimeException caught below. E.g. " en-US " is trimmed
            // and yields language "en" and region "US".
            Locale locale = new Locale.Builder().setLanguageTag(languageTag.trim()).build();
            // A well-formed tag can still carry no usable language, such as "und", so that is
            // rejected too.
            if (StringUtils.isEmpty(locale.getLanguage()) || Locale.ROOT.equals(locale) || "und".equals(locale.toLanguageTag())) {
                throw new IllegalArgumentException("Invalid BCP 47 language tag: " + languageTag);
            }
            return locale;
        } catch (RuntimeException e) {
            FineLoggerFactory.getLogger().error(
                    "Invalid BCP 47 language tag, languageTag={}",
                    languageTag,
                    e);
            throw new IllegalArgumentException("Invalid BCP 47 language tag: " + languageTag, e);
        }
    }
}
