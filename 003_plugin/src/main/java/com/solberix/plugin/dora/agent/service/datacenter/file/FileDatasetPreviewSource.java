/*
 * Lombok data holder for two strings, with no check that an upload type comes with an
 * attachmentId.
 */
package com.solberix.plugin.dora.agent.service.datacenter.file;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 文件数据集预览的来源：当前数据集文件，或待更新时新上传的附件（type 为上传时需给出 attachmentId）。
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class FileDatasetPreviewSource {

    /**
     * Selects between the current dataset file and an uploaded attachment.
     */
    private String type;

    private String attachmentId;
}
