/*
 * Carries the result of creating a presales dataset: the node, source and attachment identifiers,
 * the file name, and the column names with row maps, all held in final fields set by the
 * package-private constructor.
 */
package com.solberix.plugin.dora.agent.service.skill.presales;

import java.util.List;
import java.util.Map;

public class PresalesCreatedDatasource {
	final String nodeId;
	final String sourceId;
	final String attachmentId;
	final String fileName;
	final List<String> columns;
	final List<Map<String, Object>> rows;

	PresalesCreatedDatasource(String nodeId, String sourceId, String attachmentId, String fileName, List<String> columns, List<Map<String, Object>> rows) {
		this.nodeId = nodeId;
		this.sourceId = sourceId;
		this.attachmentId = attachmentId;
		this.fileName = fileName;
		this.columns = columns;
		this.rows = rows;
	}
}
