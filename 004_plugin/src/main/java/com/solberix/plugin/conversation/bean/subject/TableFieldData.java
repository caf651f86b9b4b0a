/*
 * Pairs a field's metadata with an optional list of its values; the one-argument constructor
 * supplies an empty list, while the two-argument one accepts null.
 */
package com.solberix.plugin.conversation.bean.subject;

import com.fr.stable.AssistUtils;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@Data
@NoArgsConstructor
public class TableFieldData {

    private TableFieldInfo field;
    @Nullable
    private List<Object> data;

    public TableFieldData(TableFieldInfo field, @Nullable List<Object> data) {
        this.field = field;
        this.data = data;
    }

    public TableFieldData(TableFieldInfo field) {
        this.field = field;
        this.data = Collections.emptyList();
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof TableFieldData && AssistUtils.equals(field, ((TableFieldData) object).field) &&
                AssistUtils.equals(data, ((TableFieldData) object).data);
    }

    @Override
    public int hashCode() {
        return AssistUtils.hashCode(new Object[]{field, data});
    }
}
