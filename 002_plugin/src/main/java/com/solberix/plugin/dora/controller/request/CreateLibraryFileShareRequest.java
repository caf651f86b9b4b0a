/*
 * Body of sharing one file, named by its id, with a visibility.
 */
package com.solberix.plugin.dora.controller.request;

import lombok.Data;

@Data
public class CreateLibraryFileShareRequest {

    private String fileId;

    private String visibility;
}
