package com.solberix.plugin.ai.base.schema;

import com.fr.stable.StringUtils;
import com.fr.third.esotericsoftware.kryo.DefaultSerializer;
import com.fr.third.esotericsoftware.kryo.serializers.CompatibleFieldSerializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 模型内的表
 */
@DefaultSerializer(CompatibleFieldSerializer.class)
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TableSchemaBean implements Cloneable {
    /**
     * 表id
     */
    private String tableId;

    /**
     * 表名称
     */
    private String tableName;

    /**
     * 表的引擎类型
     */
    private String engineType;

    /**
     * 表内字段; a new bean starts with an empty list that fields can be added to.
     */
    private List<TableFieldDataBean> fields = new ArrayList<>();

    public Optional<TableFieldDataBean> findFieldById(String fieldId) {
        return findField(TableFieldInfo::getId, fieldId);
    }

    public Optional<TableFieldDataBean> findFieldByName(String fieldName) {
        return findField(TableFieldInfo::getName, fieldName);
    }

    public Optional<TableFieldDataBean> findFieldByTransferName(String transferName) {
        return findField(TableFieldInfo::getTransferName, transferName);
    }

    /**
     * The first field, in list order, whose value of the given property equals the value.
     */
    private Optional<TableFieldDataBean> findField(Function<TableFieldInfo, String> property, String value) {
        return fields.stream()
                .filter(f -> StringUtils.equals(property.apply(f.getFieldData().getField()), value))
                .findFirst();
    }

    /**
     * Copies each field too, so the copy's list can change without touching this table.
     */
    @Override
    public TableSchemaBean clone() {
        return new TableSchemaBean(tableId, tableName, engineType,
                fields.stream().map(TableFieldDataBean::clone).collect(Collectors.toList()));
    }
}
