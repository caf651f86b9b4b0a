/*
 * Describes one table field: an id, a name, an integer type code, a transfer name and an optional
 * map of extra information. Kryo serializes it with CompatibleFieldSerializer. Equality and
 * hashing use only id, name, type and transferName, so the extra map never affects comparisons or
 * hash-based lookups.
 */
package com.solberix.plugin.conversation.bean.subject;

import com.fr.stable.AssistUtils;
import com.fr.third.esotericsoftware.kryo.DefaultSerializer;
import com.fr.third.esotericsoftware.kryo.serializers.CompatibleFieldSerializer;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.jetbrains.annotations.Nullable;

@DefaultSerializer(
    value = CompatibleFieldSerializer.class
)
@ToString
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class TableFieldInfo implements Cloneable {
    private String id;
    private String name;
    private int type;
    private String transferName;
    @Nullable
    private Map<String, Object> extraInfo;

    @Override
    public boolean equals(Object o) {
        // extraInfo is left out of the comparison. Two fields that differ only in their extra map
        // are therefore equal, which matches hashCode below.
        return o instanceof TableFieldInfo && this.type == ((TableFieldInfo) o).type && AssistUtils.equals(this.id, ((TableFieldInfo) o).id) && AssistUtils.equals(this.name, ((TableFieldInfo) o).name) && AssistUtils.equals(this.transferName, ((TableFieldInfo) o).transferName);
    }

    @Override
    public int hashCode() {
        Object[] values = new Object[]{this.id, this.name, this.type, this.transferName};
        return AssistUtils.hashCode(values);
    }

    public static TableFieldInfo getExceptionalField(String id) {
        // Placeholder for a field that could not be resolved. It keeps the id, has type -1, an
        // empty name and transfer name, and a null extra map.
        return new TableFieldInfo(id, "", -1, "", null);
    }

    @Override
    public TableFieldInfo clone() {
        // The extra map is copied into a new HashMap, so adding or removing keys on the clone
        // leaves the original alone. The map values themselves are still shared.
        return new TableFieldInfo(id, name, type, transferName, extraInfo == null ? null : new HashMap<>(extraInfo));
    }
}
