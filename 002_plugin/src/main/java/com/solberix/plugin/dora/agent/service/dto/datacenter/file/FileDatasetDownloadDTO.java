package com.solberix.plugin.dora.agent.service.dto.datacenter.file;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.InputStream;

/**
 * A file dataset to download; the stream is opened on demand.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FileDatasetDownloadDTO {

    private String fileName;
    private String contentType;
    private Long size;
    private FileDatasetInputStreamSupplier streamSupplier;
}
