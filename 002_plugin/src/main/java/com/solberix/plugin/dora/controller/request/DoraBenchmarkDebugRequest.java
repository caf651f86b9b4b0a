/*
 * Request body for a debug run of one agent query.
 */
package com.solberix.plugin.dora.controller.request;

import lombok.Data;

@Data
public class DoraBenchmarkDebugRequest {

	private String agentId;

	private String query;

	private String subjectId;

	private String sessionId;

	/**
	 * These flags are boxed, so each may be null when not given.
	 */
	private Boolean autoDisambiguate;

	private Boolean thinkingEnabled;

	private Boolean planMode;
}
