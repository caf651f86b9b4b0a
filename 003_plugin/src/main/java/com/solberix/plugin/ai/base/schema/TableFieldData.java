/*
 * Pairs a field's description with its list of enumerated values, overriding equals, hashCode and
 * clone to cover both parts.
 */
package com.solberix.plugin.ai.base.schema;

import com.fr.stable.AssistUtils;
import com.fr.third.esotericsoftware.kryo.DefaultSerializer;
import com.fr.third.esotericsoftware.kryo.serializers.CompatibleFieldSerializer;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * 表的字段数据，以及维度下的枚举字段枚举值，其他字段无枚举值
 */
@DefaultSerializer(CompatibleFieldSerializer.class)
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TableFieldData {

    private TableFieldInfo field;
    /**
     * Null is allowed here, but the one-argument constructor starts with an empty list instead.
     */
    @Nullable
    private List<Object> data;

    public TableFieldData(TableFieldInfo field) {
        this.field = field;
        this.data = Collections.emptyList();
    }

    @Override
    public boolean equals(Object object) {
        // Two objects are equal only when both the field info and the value lists match.
        return object instanceof TableFieldData && AssistUtils.equals(this.field, ((TableFieldData) object).field) && AssistUtils.equals(this.data, ((TableFieldData) object).data);
    }

    @Override
    public int hashCode() {
        // Hashes the same two members that equals compares, so the hash stays consistent with
        // equality.
        return AssistUtils.hashCode(field, data);
    }

    /**
     * A null field or a null data list stays null in the copy.
     */
    @Override
    public TableFieldData clone() {
        // The copy gets its own field and data list, so a change to one leaves the other as it was.
        return new TableFieldData(field == null ? null : field.clone(), data == null ? null : new ArrayList<>(data));
    }
}
