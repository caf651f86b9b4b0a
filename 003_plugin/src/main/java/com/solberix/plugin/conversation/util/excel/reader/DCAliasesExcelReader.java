/*
 * Reads an alias workbook with the inherited doRead, but resolves it differently from the base
 * reader. Only the entries grouped under "指标维度" are matched to fields, and each field's table is
 * found by the field's transfer name rather than by the group key. Public cross-table fields are
 * ignored, and custom words are taken from every group by their type column. Entries of the TABLE
 * type are not handled here, so tableAliases stays empty for this reader.
 */
package com.solberix.plugin.conversation.util.excel.reader;

import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.TableFieldDataBean;
import com.solberix.plugin.ai.base.schema.TableSchemaBean;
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

/**
 * 决策集业务术语excel解析器
 */
public class DCAliasesExcelReader extends SubjectAliasesExcelReader {

    public DCAliasesExcelReader(InputStream excelData, SubjectSchemaBean subjectSchemaBean) {
        super(excelData, subjectSchemaBean);
    }

    /**
     * Left empty so that CROSS_TABLE_FIELD entries add nothing; the inherited handlePublicFields
     * still collects the public fields before calling it.
     */
    @Override
    protected void handlePublicField(List<AliasesData> publicFieldList, List<TableFieldDataBean> allPublicFields) {
        //do nothing
    }

    @Override
    protected void handleCustomerWordsAliases() {
        // Selects by each entry's type rather than by group key, so a custom word placed under any
        // table group is still picked up.
        List<AliasesData> customerWordAliases = tableName2Aliases.values().stream()
                .flatMap(Collection::stream)
                .filter(aliasesData -> ConversationConstants.Excel.CUSTOM_WORDS.equals(aliasesData.getType())).collect(Collectors.toList());
        handleCustomWordList(customerWordAliases);
    }

    @Override
    protected void handleFieldAliases(SubjectSchemaBean subjectSchemaBean) {
        // Only the "指标维度" group is considered; if it is absent the loop runs over an empty list
        // and no field or enum alias is recorded.
        List<AliasesData> aliasesDataList = tableName2Aliases.getOrDefault("指标维度", new ArrayList<>());
        for (AliasesData aliasesData : aliasesDataList) {
            if (ConversationConstants.Excel.FIELD.equals(aliasesData.getType())) {
                String fieldName = aliasesData.getName();
                // The owning table is looked up by the field name itself, and results are keyed by
                // that table's name. If no table or no field with that transfer name exists, the
                // entry is dropped without notice.
                Optional<TableSchemaBean> tableByFieldName = subjectSchemaBean.findTableByFieldName(fieldName);
                if (tableByFieldName.isPresent()) {
                    TableSchemaBean tableSchemaBean = tableByFieldName.get();
                    Optional<TableFieldDataBean> fieldOptional = tableSchemaBean.findFieldByTransferName(fieldName);
                    fieldOptional.ifPresent(tableFieldDataBean -> fieldAliases.computeIfAbsent(tableSchemaBean.getTableName(), k -> new ArrayList<>())
                            .add(new FieldAliasesDTO(
                                    tableFieldDataBean.getFieldData().getField().getId(),
                                    aliasesData.getName(),
                                    getAliases(aliasesData),
                                    false)));
                }
            } else if (ConversationConstants.Excel.DIMENSION_ENUM.equals(aliasesData.getType())) {
                // For enum entries the field is identified by the fieldName column, while getName
                // supplies the enum value that the aliases belong to.
                String enumFieldName = aliasesData.getFieldName();
                Optional<TableSchemaBean> tableByEnumFieldName = subjectSchemaBean.findTableByFieldName(enumFieldName);
                if (tableByEnumFieldName.isPresent()) {
                    TableSchemaBean tableSchemaBean = tableByEnumFieldName.get();
                    Optional<TableFieldDataBean> fieldOptional = tableSchemaBean.findFieldByTransferName(enumFieldName);
                    fieldOptional.ifPresent(tableFieldDataBean -> dimensionEnumAliases.computeIfAbsent(tableSchemaBean.getTableName(), k -> new ArrayList<>())
                            .add(new DimensionEnumAliasesDTO(
                                    tableFieldDataBean.getFieldData().getField().getId(),
                                    aliasesData.getFieldName(),
                                    aliasesData.getName(),
                                    getAliases(aliasesData),
                                    false)));
                }
            }
        }
    }
}
