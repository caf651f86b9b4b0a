package com.fr.stable.query.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in: the BI platform's DataList, one page of rows with the total count of matching
 * rows.
 */
public class DataList<T> {

    private List<T> list = new ArrayList<>();

    private long totalCount;

    public DataList() {
    }

    public List<T> getList() {
        return list;
    }

    public void setList(List<T> list) {
        this.list = list;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }
}
