package com.fr.decision.webservice.v10.backup;

/**
 * Host stand-in: the BI platform's BackupExcludedEntities, with only the members the plug-in calls.
 */
public class BackupExcludedEntities {
}
