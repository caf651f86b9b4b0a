package com.solberix.data.fusion.api.vo.dimension;

import com.solberix.data.fusion.api.burger.bean.model.field.BasicModelFieldBean;

/**
 * Host stand-in: the BI platform's FineDimensionVO, with only the members the plug-in calls.
 */
public class FineDimensionVO {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    private BasicModelFieldBean modelField;

    public BasicModelFieldBean getModelField() {
        return modelField;
    }

    public void setModelField(BasicModelFieldBean modelField) {
        this.modelField = modelField;
    }
}
