/*
 * Request body that changes the visibility of the library file share named by shareId.
 */
package com.solberix.plugin.dora.controller.request;

import lombok.Data;

@Data
public class UpdateLibraryFileShareConfigRequest {

	private String shareId;

	private String visibility;
}
