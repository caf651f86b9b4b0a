package com.solberix.plugin.dora.controller.request.datacenter.file;

import lombok.Data;

@Data
public class FileDatasetUpdateSubmitRequest {
}
