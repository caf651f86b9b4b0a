/*
 * Lombok data holder that names the target set and the attachment by id. Unknown JSON properties
 * are ignored when it is read.
 */
package com.solberix.plugin.conversation.dto.benchmark.v2;

import com.fr.third.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * 向评测集导入问句：目标评测集和上传的 Excel 附件
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class BenchmarkSetImportRequest {
    private String setId;
    private String attachmentId;
}
