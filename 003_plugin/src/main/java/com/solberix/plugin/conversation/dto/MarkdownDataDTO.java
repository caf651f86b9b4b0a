package com.solberix.plugin.conversation.dto;

import lombok.Data;

/**
 * 导出为 PDF 的 Markdown 内容和导出的文件名
 */
@Data
public class MarkdownDataDTO {
    private String filename;

    private String content;
}
