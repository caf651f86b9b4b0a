/*
 * Converts data tags between the stored DataTagEntity and a bean that also holds the subject IDs
 * tied to the tag. fromEntity copies the ID, name and description and attaches the caller's
 * subject list. toEntity(int) writes them back with tag type "Data" and the given index, while
 * toEntity() leaves type and index unset.
 */
package com.solberix.plugin.conversation.bean.preload;

import com.solberix.plugin.conversation.entity.DataTagEntity;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * 描述：数据标签 bean
 *
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DataTagBean {
    private String tagId;
    private String tagName;
    private String tagDesc;
    /**
     * Set only from the list passed to fromEntity; neither toEntity writes it to the entity.
     */
    private List<String> subjectIds;

    public static DataTagBean fromEntity(DataTagEntity entity, List<String> subjectIds) {
        DataTagBean dataTagBean = new DataTagBean();
        dataTagBean.setTagId(entity.getTagId());
        dataTagBean.setTagName(entity.getTagName());
        dataTagBean.setTagDesc(entity.getTagDesc());
        dataTagBean.setSubjectIds(subjectIds);
        return dataTagBean;
    }

    public DataTagEntity toEntity(int tagIndex){
        DataTagEntity entity = new DataTagEntity();
        entity.setTagId(this.getTagId());
        entity.setTagName(this.getTagName());
        entity.setTagDesc(this.getTagDesc());
        entity.setTagType("Data");
        entity.setTagIndex(tagIndex);
        return entity;
    }

    public DataTagEntity toEntity(){
        DataTagEntity dataTagEntity = new DataTagEntity();
        dataTagEntity.setTagId(this.getTagId());
        dataTagEntity.setTagName(this.getTagName());
        dataTagEntity.setTagDesc(this.getTagDesc());
        return dataTagEntity;
    }
}
