/*
 * Data-tag transfer object that converts to and from DataTagBean field by field, carrying the
 * tag's id, name, description and linked subject ids.
 */
package com.solberix.plugin.conversation.dto.datatag;

import com.solberix.plugin.conversation.bean.preload.DataTagBean;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class DataTagDTO {

    private String tagId;

    private String tagName;

    private String tagDesc;

    private List<String> subjectIds;

    /**
     * 转bean方法
     */
    public DataTagBean toBean() {
        return new DataTagBean(this.tagId, this.tagName, this.tagDesc, this.subjectIds);
    }

    /**
     * 由bean构造
     */
    public static DataTagDTO fromBean(DataTagBean dataTagBean) {
        // The arguments follow the field declaration order that Lombok's all-args constructor
        // uses; a null bean throws NullPointerException.
        return new DataTagDTO(
                dataTagBean.getTagId(),
                dataTagBean.getTagName(),
                dataTagBean.getTagDesc(),
                dataTagBean.getSubjectIds()
        );
    }

}
