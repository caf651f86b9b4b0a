/*
 * Request body describing a share snapshot drawn from one agent session.
 */
package com.solberix.plugin.dora.controller.request;

import java.util.List;

import lombok.Data;

@Data
public class CreateShareSnapshotRequest {

	private String agentId;

	private String sessionId;

	private String selectionScope;

	/**
	 * Starts as true and stays so unless the setter changes it.
	 */
	private boolean includeThinking = true;

	private List<ShareSnapshotItemRequest> items;

	private String visibility;

	private boolean replayEnabled;
}
