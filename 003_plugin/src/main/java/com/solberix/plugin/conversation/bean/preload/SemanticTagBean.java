/*
 * Converts semantic tags between DataTagEntity and a bean holding the report IDs tied to the tag.
 * fromEntity copies the ID, name and description and attaches the given report list.
 */
package com.solberix.plugin.conversation.bean.preload;

import com.solberix.plugin.conversation.entity.DataTagEntity;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * 描述：主题域标签 bean
 *
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class SemanticTagBean {
    private String tagId;
    private String tagName;
    private String tagDesc;
    private List<String> reportIds;

    public static SemanticTagBean fromEntity(DataTagEntity entity, List<String> reportIds) {
        SemanticTagBean dataTagBean = new SemanticTagBean();
        dataTagBean.setTagId(entity.getTagId());
        dataTagBean.setTagName(entity.getTagName());
        dataTagBean.setTagDesc(entity.getTagDesc());
        dataTagBean.setReportIds(reportIds);
        return dataTagBean;
    }

    public DataTagEntity toEntity(int tagIndex) {
        // Tag type "Semantic" marks these rows apart from "Data" tags, and the report IDs are not
        // written to the entity.
        return new DataTagEntity(tagId, tagName, tagDesc, "Semantic", tagIndex);
    }
}
