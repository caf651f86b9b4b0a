/*
 * Describes one table field by id, display name, integer type, transfer name and an optional map
 * of extra information. Equality and hashing look only at id, name, type and transferName, and
 * clone gives a copy whose extra map can be changed independently at the top level.
 */
package com.solberix.plugin.conversation.bean.subject;

import com.fr.stable.AssistUtils;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.jetbrains.annotations.Nullable;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class TableFieldInfo implements Cloneable {
    private String id;
    private String name;
    private int type;
    private String transferName;
    @Nullable
    private Map<String, Object> extraInfo;


    /**
     * extraInfo is left out on purpose, so two fields that differ only in their extra map compare
     * equal; this matches hashCode below.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof TableFieldInfo && type == (((TableFieldInfo) o).type) &&
                AssistUtils.equals(id, ((TableFieldInfo) o).id) &&
                AssistUtils.equals(name, ((TableFieldInfo) o).name) &&
                AssistUtils.equals(transferName, ((TableFieldInfo) o).transferName);
    }

    @Override
    public int hashCode() {
        return AssistUtils.hashCode(id, name, type, transferName);
    }

    /**
     * Placeholder for a field that could not be resolved: it keeps the id but has empty names,
     * type -1 and no extra info.
     */
    public static TableFieldInfo getExceptionalField(String id) {
        return new TableFieldInfo(id, "", -1, "", null);
    }

    /**
     * Builds a new instance instead of calling super.clone; the extra map is copied into a new
     * HashMap, but the values inside it are shared.
     */
    @Override
    public TableFieldInfo clone() {
        return new TableFieldInfo(id, name, type, transferName, extraInfo == null ? null : new
                HashMap<>(extraInfo));
    }
}
