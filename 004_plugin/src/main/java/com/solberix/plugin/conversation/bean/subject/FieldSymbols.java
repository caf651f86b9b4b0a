/*
 * Mutable holder for an aggregate flag and a list of table IDs; both getters return the live
 * objects, so callers change state in place.
 */
package com.solberix.plugin.conversation.bean.subject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class FieldSymbols {
    private final AtomicBoolean aggregate = new AtomicBoolean(false);

    public AtomicBoolean getAggregate() {
        return aggregate;
    }

    private final List<String> tableIds = new ArrayList<>();

    public List<String> getTableIds() {
        return tableIds;
    }
}
