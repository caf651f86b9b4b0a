/*
 * Carries the new name of a library file being renamed.
 */
package com.solberix.plugin.dora.controller.request.library;

import lombok.Data;

@Data
public class ResourceLibraryRenameFileRequest {

    private String name;
}
