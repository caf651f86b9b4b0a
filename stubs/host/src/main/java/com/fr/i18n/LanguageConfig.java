package com.fr.i18n;

/**
 * Host stand-in: the BI platform's LanguageConfig, with only the members the plug-in calls.
 */
public class LanguageConfig {
}
