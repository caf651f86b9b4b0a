/*
 * Pairs a field's description with its list of data values, with value-based equality and a clone
 * used when subject schemas are copied.
 */
package com.solberix.plugin.conversation.bean.subject;

import com.fr.stable.AssistUtils;
import com.fr.third.esotericsoftware.kryo.DefaultSerializer;
import com.fr.third.esotericsoftware.kryo.serializers.CompatibleFieldSerializer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import org.jetbrains.annotations.Nullable;

/**
 * 字段，以及其对应的数据
 */
@DefaultSerializer(CompatibleFieldSerializer.class)
@Data
@NoArgsConstructor
@ToString
public class TableFieldData {
    private TableFieldInfo field;
    @Nullable
    private List<Object> data;

    public TableFieldData(final TableFieldInfo field, @Nullable final List<Object> data) {
        this.field = field;
        this.data = data;
    }

    /**
     * Defaults data to an empty immutable list rather than null.
     */
    public TableFieldData(final TableFieldInfo field) {
        this.field = field;
        this.data = Collections.emptyList();
    }

    @Override
    public boolean equals(final Object object) {
        return object instanceof TableFieldData
                && AssistUtils.equals(this.field, ((TableFieldData) object).field)
                && AssistUtils.equals(this.data, ((TableFieldData) object).data);
    }

    @Override
    public int hashCode() {
        return AssistUtils.hashCode(this.field, this.data);
    }

    @Override
    public TableFieldData clone() {
        // Clones the field info and copies the data list into a new ArrayList, keeping null as
        // null; the values themselves are shared. An empty immutable list becomes a mutable empty
        // ArrayList.
        return new TableFieldData(field == null ? null : field.clone(), data == null ? null : new ArrayList<>(data));
    }
}
