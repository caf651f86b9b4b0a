/*
 * Request body that changes the visibility of the artifact share named by shareId.
 */
package com.solberix.plugin.dora.controller.request;

import lombok.Data;

@Data
public class UpdateArtifactShareConfigRequest {

	private String shareId;

	private String visibility;
}
