package com.solberix.burger.api.bean.configuration.table.etl.operator.basic;

import com.solberix.burger.api.bean.configuration.table.etl.operator.OperatorBean;
import com.solberix.burger.api.bean.configuration.table.etl.operator.basic.field.ConfSelectBeanItem;
import java.util.LinkedHashMap;

/**
 * Host stand-in: the BI platform's ConfSelectBean, with only the members the plug-in calls.
 */
public class ConfSelectBean extends OperatorBean {
    private LinkedHashMap<String, ConfSelectBeanItem> value;

    public LinkedHashMap<String, ConfSelectBeanItem> getValue() {
        return value;
    }

    public void setValue(LinkedHashMap<String, ConfSelectBeanItem> value) {
        this.value = value;
    }

    /**
     * The table the fields are selected from.
     */
    private String tableName;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public ConfSelectBean clone() {
        return (ConfSelectBean) super.clone();
    }
}
