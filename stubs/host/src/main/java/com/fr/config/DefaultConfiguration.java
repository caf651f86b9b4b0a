package com.fr.config;

/**
 * Host stand-in: the BI platform's DefaultConfiguration, with only the members the plug-in calls.
 */
public class DefaultConfiguration {
}
