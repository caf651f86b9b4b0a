package com.fr.config;

/**
 * Host stand-in: the BI platform's DefaultConfiguration, the base of a configuration class whose
 * Conf holder fields keep its values (in memory here). ConfigContext hands out one instance a class.
 */
public class DefaultConfiguration {

    /**
     * The namespace the values are stored under.
     */
    public String getNameSpace() {
        return getClass().getSimpleName();
    }
}
