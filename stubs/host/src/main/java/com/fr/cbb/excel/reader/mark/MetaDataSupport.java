package com.fr.cbb.excel.reader.mark;

/**
 * Host stand-in: the BI platform's MetaDataSupport, with only the members the plug-in calls.
 */
public class MetaDataSupport {
}
