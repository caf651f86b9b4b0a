package com.solberix.data.fusion.api.vo.metric;

import com.solberix.data.fusion.api.vo.tag.TagVO;
import java.util.List;

/**
 * Host stand-in: the BI platform's SematicMetricDetailVO, with only the members the plug-in calls.
 */
public class SematicMetricDetailVO {
    private String creator;
    private long createTime;
    private long editTime;
    private String description;
    private List<TagVO> tags;


    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getEditTime() {
        return editTime;
    }

    public void setEditTime(long editTime) {
        this.editTime = editTime;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<TagVO> getTags() {
        return tags;
    }

    public void setTags(List<TagVO> tags) {
        this.tags = tags;
    }
}
