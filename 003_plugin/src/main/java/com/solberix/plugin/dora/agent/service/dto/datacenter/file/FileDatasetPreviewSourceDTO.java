/*
 * Tells the preview which source it reads: a type string, plus an attachment id when that source
 * is an upload.
 */
package com.solberix.plugin.dora.agent.service.dto.datacenter.file;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 预览来源说明：来源类型，上传来源时附带附件 ID。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FileDatasetPreviewSourceDTO {

    private String type;

    private String attachmentId;
}
