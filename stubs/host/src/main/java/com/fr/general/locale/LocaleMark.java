package com.fr.general.locale;

/**
 * Host stand-in: the BI platform's LocaleMark, with only the members the plug-in calls.
 */
public interface LocaleMark<T> {
}
