package com.solberix.data.fusion.api.burger.bean.semantic.cafield;

import com.solberix.burger.api.request.configuration.tag.TagBean;
import com.solberix.data.fusion.api.burger.bean.caliber.CaliberResponseBean;
import java.util.List;

/**
 * Host stand-in: the BI platform's DCSemanticCalculateFieldDetailBean, with only the members the plug-in calls.
 */
public class DCSemanticCalculateFieldDetailBean {
    private Creator creator;
    private long createTime;
    private String description;
    private CaliberResponseBean modelField;
    private List<TagBean> tags;


    public Creator getCreator() {
        return creator;
    }

    public void setCreator(Creator creator) {
        this.creator = creator;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public CaliberResponseBean getModelField() {
        return modelField;
    }

    public void setModelField(CaliberResponseBean modelField) {
        this.modelField = modelField;
    }

    public List<TagBean> getTags() {
        return tags;
    }

    public void setTags(List<TagBean> tags) {
        this.tags = tags;
    }

    /**
     * The user who created the field.
     */
    public static class Creator {
        private String name;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
