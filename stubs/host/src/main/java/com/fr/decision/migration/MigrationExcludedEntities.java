package com.fr.decision.migration;

/**
 * Host stand-in: the BI platform's MigrationExcludedEntities, with only the members the plug-in calls.
 */
public class MigrationExcludedEntities {
}
