/*
 * Declares how callers get the FineAI base URL and manage node addresses. By default, the
 * language-neutral lookup passes Locale.CHINA, and the locale overload then ignores the locale, so
 * without overrides every locale gets the result of getFineAIUrl().
 */
package com.solberix.plugin.copilot.config;

import com.solberix.plugin.copilot.bean.AICloudUrlBean;

import java.util.List;
import java.util.Locale;

public interface FineAIConfig {
    String getFineAIUrl();

    default String getLanguageNeutralFineAIUrl() {
        return getFineAIUrl(Locale.CHINA);
    }

    default String getFineAIUrl(Locale language) {
        return getFineAIUrl();
    }

    String getFineAIUrl(Locale language, AICloudUrlBean aiCloudUrlBean);

    void addFineAIAddress(String address);

    void removeFineAIUrlAddress(String address);

    List<String> getAddressList();

    void shutdownScheduler();


}
