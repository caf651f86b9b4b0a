/*
 * Contract for choosing a request's Locale from a user's stored preference, the HTTP request or an
 * explicit tag, and for setting and reading that per-user preference.
 */
package com.solberix.plugin.dora.agent.service.language;

import com.solberix.common.api.cell.user.authority.UserAuthority;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public interface UserLanguageConfigService {

    Locale resolveLocale(UserAuthority userAuthority, HttpServletRequest request);

    Locale resolveLocale(UserAuthority userAuthority, HttpServletRequest request, String requestedLanguageTag);

    void setUserLanguage(UserAuthority userAuthority, String languageTag);

    String getUserLanguagePreference(String userId);
}
