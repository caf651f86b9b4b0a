/*
 * Carries a file's id and its extracted text. fromBean maps a null bean to null and null text to
 * an empty string, so any non-null result has non-null text.
 */
package com.solberix.plugin.dora.agent.service.dto;

import com.solberix.plugin.dora.agent.bean.KnowledgeBaseFileBean;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class KnowledgeHubFileTextDTO {
    private String id;
    private String extractedText;

    public static KnowledgeHubFileTextDTO fromBean(KnowledgeBaseFileBean bean) {
        if (bean == null) {
            return null;
        }
        return KnowledgeHubFileTextDTO.builder().id(bean.getId()).extractedText(bean.getExtractedText() == null ? "" : bean.getExtractedText()).build();
    }
}
