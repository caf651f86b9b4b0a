/*
 * Request body updating a share snapshot's visibility and replay flag by shareId.
 */
package com.solberix.plugin.dora.controller.request;

import lombok.Data;

@Data
public class UpdateShareSnapshotConfigRequest {

	private String shareId;

	private String visibility;

	private boolean replayEnabled;
}
