package com.solberix.data.fusion.api.burger.bean.caliber;

import com.solberix.data.fusion.api.burger.bean.model.field.BasicModelFieldBean;
import java.util.List;

/**
 * Host stand-in: the BI platform's CaliberResponseBean, with only the members the plug-in calls.
 */
public class CaliberResponseBean {
    private List<BasicModelFieldBean> fields;


    public List<BasicModelFieldBean> getFields() {
        return fields;
    }

    public void setFields(List<BasicModelFieldBean> fields) {
        this.fields = fields;
    }
}
