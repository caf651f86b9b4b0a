package com.solberix.data.fusion.api.vo.measure;

import com.solberix.data.fusion.api.vo.caliber.ModelCaliberFullVO;
import com.solberix.data.fusion.api.vo.semantic.SemanticFieldFullVO;

/**
 * Host stand-in: the BI platform's FineMeasureFullVO, with only the members the plug-in calls.
 */
public class FineMeasureFullVO extends SemanticFieldFullVO {
    private String creator;
    private long createTime;
    private ModelCaliberFullVO modelField;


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

    public ModelCaliberFullVO getModelField() {
        return modelField;
    }

    public void setModelField(ModelCaliberFullVO modelField) {
        this.modelField = modelField;
    }
}
