/*
 * Reports one rejected row of a semantic import, with both a message key and a message text.
 */
package com.solberix.plugin.dora.agent.service.dto.datacenter.file;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 语义导入失败的一行：行号（含表头，从 1 开始）与错误信息。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FileSemanticImportErrorDTO {

    private Integer rowIndex;

    private String messageKey;

    private String message;
}
