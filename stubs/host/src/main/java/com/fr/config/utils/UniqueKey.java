package com.fr.config.utils;

/**
 * Host stand-in: the BI platform's UniqueKey, the base of a configuration object stored as a value
 * of an ObjectMapConf; its Conf holder fields keep its values.
 */
public class UniqueKey {
}
