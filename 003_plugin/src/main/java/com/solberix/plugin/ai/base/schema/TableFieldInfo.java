/*
 * Describes one table field by id, name, numeric type and transfer name, with an optional map of
 * extra information; equality and hashing use only the four scalar fields.
 */
package com.solberix.plugin.ai.base.schema;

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

@Setter
@Getter
@ToString
@AllArgsConstructor
@NoArgsConstructor
@DefaultSerializer(CompatibleFieldSerializer.class)
public class TableFieldInfo implements Cloneable{
    private String id;
    private String name;
    private int type;
    private String transferName;
    @Nullable
    private Map<String, Object> extraInfo;



    /**
     * extraInfo is left out, so two fields that differ only in extra information are equal;
     * hashCode uses the same four fields so it stays consistent with this.
     */
    @Override
    public boolean equals(Object obj){
        return obj instanceof TableFieldInfo && this.type == ((TableFieldInfo) obj).type
                && AssistUtils.equals(this.id, ((TableFieldInfo) obj).id)
                && AssistUtils.equals(this.name, ((TableFieldInfo) obj).name)
                && AssistUtils.equals(this.transferName, ((TableFieldInfo) obj).transferName);
    }

    @Override
    public int hashCode(){
        return AssistUtils.hashCode(id, name, type, transferName);
    }

    /**
     * Builds a placeholder for an id with an empty name and transfer name, type -1 and no extra
     * info.
     */
    public static TableFieldInfo getExceptionalField(String id){
        return new TableFieldInfo(id, "", -1, "", null);
    }

    /**
     * The extra-info map is copied into a new HashMap, but its values are shared with the
     * original.
     */
    @Override
    public TableFieldInfo clone(){
        return new TableFieldInfo(this.id, this.name, this.type, this.transferName, this.extraInfo == null ? null : new HashMap<>(this.extraInfo));
    }
}
