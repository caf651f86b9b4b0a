/*
 * Variant of the subject alias reader that takes field and dimension-enum aliases only from the
 * sheet named 指标维度 and finds each field's table by field name instead of by sheet name.
 * Custom-word rows are gathered from every sheet by their type column, and cross-table fields are
 * ignored. Because handleFieldAliases is replaced, handleTableAliases is never reached, so
 * table-level aliases stay empty.
 */
package com.solberix.plugin.conversation.util.excel.reader;

import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.subject.TableFieldDataBean;
import com.solberix.plugin.conversation.bean.subject.TableSchemaBean;
import com.solberix.plugin.conversation.constants.ConversationConstants;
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
     * Left empty, so this reader never stores entries under the "public_fields" key.
     */
    @Override
    protected void handlePublicField(List<AliasesData> publicFieldList, List<TableFieldDataBean> allPublicFields) {
        // 跨表字段不在此处理
    }

    @Override
    protected void handleCustomerWordsAliases() {
        // Filters on each row's type value across all sheets, whereas the parent uses CUSTOM_WORDS
        // as a sheet name.
        final List<AliasesData> customerWordAliases = tableName2Aliases.values().stream()
                .flatMap(Collection::stream)
                .filter(aliasesData -> ConversationConstants.Excel.CUSTOM_WORDS.equals(aliasesData.getType()))
                .collect(Collectors.toList());
        handleCustomWordList(customerWordAliases);
    }

    @Override
    protected void handleFieldAliases(SubjectSchemaBean subjectSchemaBean) {
        // A workbook without this sheet yields no field or enum aliases.
        final List<AliasesData> aliasesDataList = tableName2Aliases.getOrDefault("指标维度", new ArrayList<>());
        for (AliasesData aliasesData : aliasesDataList) {
            // Rows of any other type in this sheet are skipped.
            if (ConversationConstants.Excel.FIELD.equals(aliasesData.getType())) {
                final String fieldName = aliasesData.getName();
                // For field rows the name column is the field's transfer name; the row is dropped
                // unless some table holds the field and that table's lookup by the same name
                // succeeds.
                final Optional<TableSchemaBean> tableByFieldName = subjectSchemaBean.findTableByFieldName(fieldName);
                if (tableByFieldName.isPresent()) {
                    final TableSchemaBean tableSchemaBean = tableByFieldName.get();
                    final Optional<TableFieldDataBean> fieldOptional = tableSchemaBean.findFieldByTransferName(fieldName);
                    // Entries are grouped under the owning table's name, so getFieldAliases must
                    // be asked with that table name, not the sheet name.
                    fieldOptional.ifPresent(tableFieldDataBean -> fieldAliases.computeIfAbsent(tableSchemaBean.getTableName(), k -> new ArrayList<>())
                            .add(
                                    new FieldAliasesDTO(tableFieldDataBean.getFieldData().getField().getId(), aliasesData.getName(), getAliases(aliasesData))
                            ));
                }
            } else if (ConversationConstants.Excel.DIMENSION_ENUM.equals(aliasesData.getType())) {
                // For enum rows the field-name column locates the field and the name column is the
                // enum value, passed to the DTO in that order after the field id.
                final String enumFieldName = aliasesData.getFieldName();
                final Optional<TableSchemaBean> tableByEnumFieldName = subjectSchemaBean.findTableByFieldName(enumFieldName);
                if (tableByEnumFieldName.isPresent()) {
                    final TableSchemaBean tableSchemaBean = tableByEnumFieldName.get();
                    final Optional<TableFieldDataBean> fieldOptional = tableSchemaBean.findFieldByTransferName(enumFieldName);
                    fieldOptional.ifPresent(tableFieldDataBean -> dimensionEnumAliases.computeIfAbsent(tableSchemaBean.getTableName(), k -> new ArrayList<>()).add(
                            new DimensionEnumAliasesDTO(
                                    tableFieldDataBean.getFieldData().getField().getId(),
                                    aliasesData.getFieldName(),
                                    aliasesData.getName(),
                                    getAliases(aliasesData)
                            )
                    ));
                }
            }
        }
    }
}
