/*
 * Contract for resolving a request's locale and for reading, setting or clearing the language tag
 * a user has stored.
 */
package com.solberix.plugin.dora.agent.service.language;

import com.solberix.common.api.cell.user.authority.UserAuthority;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public interface UserLanguageConfigService {
    Locale resolveLocale(UserAuthority authority, HttpServletRequest httpRequest);

    void setUserLanguage(UserAuthority authority, String languageTag);

    String getUserLanguagePreference(String userId);
}
