/*
 * Names two BI catalog subject modes; nothing shown here attaches behaviour to either value.
 */
package com.solberix.plugin.dora.agent.service.dataquery.tempsubject.bicatalog;

public enum BiCatalogSubjectMode {
	GLOBAL_PRELOADED,
	SESSION_LOADED
}
