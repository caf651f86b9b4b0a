/*
 * Shared base for sheet listeners: each instance accumulates rows into its own list, which callers
 * fetch with getData after reading. Subclasses call checkMemoryLimit at chosen points.
 */
package com.solberix.plugin.conversation.util.excel.listener;

import com.solberix.mem.MemoryManagerRestrictionFactory;
import com.fr.third.v2.com.alibaba.excel.read.listener.ReadListener;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseReadListener<T> implements ReadListener<T> {
    protected List<T> data = new ArrayList<>();
    protected static final int MAX_ROW_NUM = 10000;

    public List<T> getData() {
        return data;
    }

    /**
     * When the memory restriction rejects the list, the rows are cleared before throwing, so
     * getData afterwards returns an empty list.
     */
    protected void checkMemoryLimit() {
        boolean isNormal = MemoryManagerRestrictionFactory.createMemoryRestriction().restrictive(data);
        if (!isNormal) {
            data.clear();
            throw new RuntimeException("memory limit!");
        }
    }

}
