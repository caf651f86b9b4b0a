/*
 * Contract for finding the FineAI service URL and for managing its address list and health-check
 * scheduler.
 */
package com.solberix.plugin.copilot.config;

import com.solberix.plugin.copilot.bean.AICloudUrlBean;

import java.util.List;
import java.util.Locale;

public interface FineAIConfig {
    String getFineAIUrl();

    /**
     * This default ignores the locale and falls back to the no-argument form.
     */
    default String getFineAIUrl(Locale language) {
        return getFineAIUrl();
    }

    String getFineAIUrl(Locale language, AICloudUrlBean aiCloudUrlBean);

    void addFineAIAddress(String address);

    void removeFineAIUrlAddress(String address);

    List<String> getAddressList();

    void shutdownScheduler();

}
