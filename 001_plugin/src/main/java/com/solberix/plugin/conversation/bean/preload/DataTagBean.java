/*
 * Carries a data tag's id, name and description, plus the subject ids it applies to, and converts
 * to and from the stored tag entity. The entity holds no subject ids, so fromEntity takes them as
 * a separate argument and toEntity leaves them out.
 */
package com.solberix.plugin.conversation.bean.preload;

import com.solberix.plugin.conversation.entity.DataTagEntity;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class DataTagBean {
    /**
     * 流水号
     */
    private  String tagId;

    /**
     * 标签名称
     */
    private  String tagName;

    /**
     * 标签描述
     */
    private  String tagDesc;

    /**
     * Ids of the subjects this tag is attached to, filled only from the caller's argument in
     * fromEntity.
     */
    private List<String> subjectIds;

    public static DataTagBean fromEntity(DataTagEntity dataTagEntity,List<String> subjectIds){
        DataTagBean dataTagBean = new DataTagBean();
        dataTagBean.setTagId(dataTagEntity.getTagId());
        dataTagBean.setTagName(dataTagEntity.getTagName());
        dataTagBean.setTagDesc(dataTagEntity.getTagDesc());
        dataTagBean.setSubjectIds(subjectIds);
        return dataTagBean;
    }


    /**
     * subjectIds is not written here, so a round trip through toEntity and fromEntity needs the
     * list supplied again.
     */
    public DataTagEntity toEntity(){
        DataTagEntity dataTagEntity = new DataTagEntity();
        dataTagEntity.setTagId(this.getTagId());
        dataTagEntity.setTagName(this.getTagName());
        dataTagEntity.setTagDesc(this.getTagDesc());
        return dataTagEntity;
    }
}
