package com.solberix.plugin.dora.controller.request.library;

import lombok.Data;

@Data
public class ResourceLibraryCreateFileRequest {
}
