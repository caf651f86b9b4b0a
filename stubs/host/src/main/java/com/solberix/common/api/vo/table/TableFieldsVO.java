package com.solberix.common.api.vo.table;

import com.solberix.common.api.vo.table.field.FieldVO;
import java.util.List;

/**
 * Host stand-in: the BI platform's TableFieldsVO, with only the members the plug-in calls.
 */
public class TableFieldsVO {
    private List<FieldVO> fields;

    public List<FieldVO> getFields() {
        return fields;
    }

    public void setFields(List<FieldVO> fields) {
        this.fields = fields;
    }
}
