package com.solberix.utils;

/**
 * Host stand-in: the BI platform's StringUtils. The common string helpers are commons-lang3's
 * (the host's relocated copy); only what the host adds is written here.
 */
public class StringUtils extends com.fr.third.org.apache.commons.lang3.StringUtils {
}
