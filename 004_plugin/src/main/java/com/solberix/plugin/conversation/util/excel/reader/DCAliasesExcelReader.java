/*
 * Adapts the subject alias reader by overriding three of its hooks. Public field rows are ignored.
 * Custom-word rows are gathered from every group in tableName2Aliases, while field and dimension
 * enum rows are taken only from the group keyed "指标维度". Each such row is matched against the
 * subject schema by field name; a row resolves to a table's field only when a table reports that
 * field name and that table then finds a field with the same transfer name. Resolved rows become
 * DTOs appended under the table's name in fieldAliases or dimensionEnumAliases, and rows that do
 * not resolve are dropped silently.
 */
package com.solberix.plugin.conversation.util.excel.reader;

import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.subject.TableFieldDataBean;
import com.solberix.plugin.conversation.bean.subject.TableSchemaBean;
import com.solberix.plugin.conversation.dto.DimensionEnumAliasesDTO;
import com.solberix.plugin.conversation.dto.FieldAliasesDTO;
import com.solberix.plugin.conversation.util.excel.data.AliasesData;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class DCAliasesExcelReader extends SubjectAliasesExcelReader {

    public DCAliasesExcelReader(InputStream excelData, SubjectSchemaBean subjectSchemaBean) {
        super(excelData, subjectSchemaBean);
    }

    /**
     * Left empty, so public-field rows add nothing to the results.
     */
    @Override
    protected void handlePublicField(List<AliasesData> publicFieldList,List<TableFieldDataBean> allPublicFields) {
        // 此处不处理公共字段
    }

    @Override
    protected void handleCustomerWordsAliases() {
        // Scans every group rather than one key; calling equals on the constant also excludes rows
        // whose type is null.
        List<AliasesData> customerWordAliases = tableName2Aliases.values()
                .stream()
                .flatMap(Collection::stream)
                .filter(aliasesData -> "自定义词".equals(aliasesData.getType()))
                .collect(Collectors.toList());
        handleCustomWordList(customerWordAliases);
    }

    @Override
    protected void handleFieldAliases(SubjectSchemaBean subjectSchemaBean) {

        // A missing group yields an empty list, so nothing is added.
        List<AliasesData> aliasesDataList = tableName2Aliases.getOrDefault("指标维度", new ArrayList<>());
        for (AliasesData aliasesData : aliasesDataList) {
            // A row with a null type is skipped. Types other
            // than these two cases are ignored.
            if (aliasesData.getType() == null) {
                continue;
            }
            switch (aliasesData.getType()) {
                case "字段":
                    String fieldName = aliasesData.getName();
                    // A type "字段" row's name is the field name itself; the table lookup and the
                    // transfer-name lookup must both succeed before a FieldAliasesDTO is added.
                    Optional<TableSchemaBean> tableByFieldName = subjectSchemaBean.findTableByFieldName(fieldName);
                    if (tableByFieldName.isPresent()) {
                        TableSchemaBean tableSchemaBean = tableByFieldName.get();
                        Optional<TableFieldDataBean> fieldOptional = tableSchemaBean.findFieldByTransferName(fieldName);
                        // computeIfAbsent creates the per-table list on first use, so several rows
                        // for one table share a list.
                        fieldOptional.ifPresent(tableFieldDataBean -> fieldAliases.computeIfAbsent(tableSchemaBean.getTableName(), k -> new ArrayList<>()).add(
                                new FieldAliasesDTO(tableFieldDataBean.getFieldData().getField().getId(),
                                        aliasesData.getName(),
                                        getAliases(aliasesData))));
                    }
                    break;
                case "维度枚举值":
                    // A type "维度枚举值" row locates its column through getFieldName, while getName
                    // holds the enum value that the aliases belong to.
                    String enumFieldName = aliasesData.getFieldName();
                    Optional<TableSchemaBean> tableByEnumFieldName = subjectSchemaBean.findTableByFieldName(enumFieldName);
                    if (tableByEnumFieldName.isPresent()) {
                        TableSchemaBean tableSchemaBean = tableByEnumFieldName.get();
                        Optional<TableFieldDataBean> fieldOptional = tableSchemaBean.findFieldByTransferName(enumFieldName);
                        // The DTO receives the field id, the field name, then the enum value, in
                        // that order.
                        fieldOptional.ifPresent(tableFieldDataBean -> dimensionEnumAliases
                                .computeIfAbsent(tableSchemaBean.getTableName(), k -> new ArrayList<>())
                                .add(new DimensionEnumAliasesDTO(tableFieldDataBean.getFieldData().getField().getId(),
                                        aliasesData.getFieldName(),
                                        aliasesData.getName(),
                                        getAliases(aliasesData))));
                    }
            }
        }
    }
}
