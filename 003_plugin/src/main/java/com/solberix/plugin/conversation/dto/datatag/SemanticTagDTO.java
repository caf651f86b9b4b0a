/*
 * Maps between the semantic tag bean and this transfer object in both directions, copying the id,
 * name, description and an id list field by field.
 */
package com.solberix.plugin.conversation.dto.datatag;

import com.solberix.plugin.conversation.bean.preload.SemanticTagBean;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.jetbrains.annotations.Nullable;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class SemanticTagDTO {
    private String tagId;
    private String tagName;
    private String tagDesc;
    @Nullable
    private List<String> entryIds;

    public static SemanticTagDTO fromBean(SemanticTagBean semanticTagBean) {
        return new SemanticTagDTO(
                semanticTagBean.getTagId(),
                semanticTagBean.getTagName(),
                semanticTagBean.getTagDesc(),
                semanticTagBean.getReportIds()
        );
    }

    /**
     * Reverses fromBean, passing entryIds in the slot that fromBean read the report ids from.
     */
    public SemanticTagBean toBean() {
        return new SemanticTagBean(
                this.tagId,
                this.tagName,
                this.tagDesc,
                this.entryIds
        );
    }
}
