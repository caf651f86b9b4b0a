package com.fr.decision.webservice.bean.entry;

/**
 * Host stand-in: the BI platform's DirectoryBean, with only the members the plug-in calls.
 */
public class DirectoryBean extends EntryBean {
}
