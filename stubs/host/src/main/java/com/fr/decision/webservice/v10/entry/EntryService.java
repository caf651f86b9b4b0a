package com.fr.decision.webservice.v10.entry;

/**
 * Host stand-in: the BI platform's EntryService, with only the members the plug-in calls.
 */
public class EntryService {
}
