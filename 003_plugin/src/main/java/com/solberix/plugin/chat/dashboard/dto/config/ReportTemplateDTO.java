/*
 * Carries one report template's id, name, insight ideas, business knowledge and output
 * requirements, plus an optional uploaded reference file; Lombok generates the accessors, equals,
 * hashCode and both constructors.
 */
package com.solberix.plugin.chat.dashboard.dto.config;

import com.fr.third.springframework.web.multipart.MultipartFile;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.jetbrains.annotations.Nullable;

/**
 * 报告模板配置
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ReportTemplateDTO {
    private String templateId;
    private String templateName;
    private String insightIdeas;
    private String businessKnowledge;
    private String outputRequirements;

    /**
     * 参考文档文件
     */
    @Nullable
    private MultipartFile uploadedFile;
}
