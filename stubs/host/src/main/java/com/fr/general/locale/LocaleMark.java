package com.fr.general.locale;

import java.util.Locale;

/**
 * Host stand-in: the BI platform's LocaleMark, with only the members the plug-in calls.
 */
public interface LocaleMark<T> {
    T getValue();

    T getValueWithLocale(Locale locale);
}
