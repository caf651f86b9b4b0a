package com.solberix.foundation.api.web.component;

/**
 * Host stand-in: the BI platform's I18nTextGenerator, with only the members the plug-in calls.
 */
public class I18nTextGenerator {
}
