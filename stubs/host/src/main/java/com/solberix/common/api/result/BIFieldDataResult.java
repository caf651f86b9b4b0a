package com.solberix.common.api.result;

import com.solberix.common.api.vo.table.field.FieldVO;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Host stand-in: the BI platform's BIFieldDataResult, with only the members the plug-in calls.
 */
public class BIFieldDataResult {

    private final List<FieldVO> fields;

    private final Iterator<List<BIDetailCell>> rows;

    /**
     * The fields of a table and its rows, each row holding one cell per field in field order.
     */
    public BIFieldDataResult(List<FieldVO> fields, List<List<BIDetailCell>> rows) {
        this.fields = fields == null ? new ArrayList<>() : fields;
        this.rows = (rows == null ? new ArrayList<List<BIDetailCell>>() : rows).iterator();
    }

    public List<FieldVO> getFields() {
        return fields;
    }

    public boolean hasNext() {
        return rows.hasNext();
    }

    public List<BIDetailCell> next() {
        return rows.next();
    }
}
