/*
 * Reads an alias workbook through MultiSheetsExcelReader into rows grouped by sheet name. It then
 * sorts each row into field aliases, dimension enum value aliases, table aliases or custom word
 * aliases for the given subject schema. doRead must be called first; it runs handleFieldAliases,
 * handlePublicFields and handleCustomerWordsAliases, which share tableName2Aliases as input and
 * append to the four result collections. Field and enum aliases are kept only when a schema
 * field's transfer name matches the row. Public-field results are filed under the key
 * "public_fields" in the same maps the per-table results use.
 */
package com.solberix.plugin.conversation.util.excel.reader;

import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.subject.TableFieldDataBean;
import com.solberix.plugin.conversation.bean.subject.TableSchemaBean;
import com.solberix.plugin.conversation.dto.CustomWordsAliasesDTO;
import com.solberix.plugin.conversation.dto.DimensionEnumAliasesDTO;
import com.solberix.plugin.conversation.dto.FieldAliasesDTO;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.util.excel.data.AliasesData;
import com.solberix.plugin.conversation.util.excel.listener.AliasesReadListener;
import com.fr.stable.StringUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.ListUtils;
import org.jetbrains.annotations.NotNull;

public class SubjectAliasesExcelReader implements AliasesExcelReader {
    protected final Map<String, List<FieldAliasesDTO>> fieldAliases = new HashMap<>();
    protected final Map<String, List<DimensionEnumAliasesDTO>> dimensionEnumAliases = new HashMap<>();
    protected final List<CustomWordsAliasesDTO> customerWordsAliases = new ArrayList<>();
    protected final Map<String, List<String>> tableAliases = new HashMap<>();
    /**
     * Sheet name to parsed rows; null until doRead runs, and left null if the reader returns null,
     * which is what the getters test before falling back to empty lists.
     */
    protected Map<String, List<AliasesData>> tableName2Aliases;
    protected final InputStream excelData;
    protected final SubjectSchemaBean subjectSchemaBean;

    public SubjectAliasesExcelReader(InputStream excelData, SubjectSchemaBean subjectSchemaBean) {
        this.excelData = excelData;
        this.subjectSchemaBean = subjectSchemaBean;
    }


    protected void handleCustomerWordsAliases() {
        // A missing sheet yields an empty list, so no custom words are added instead of failing.
        List<AliasesData> customWordList = ListUtils.emptyIfNull(tableName2Aliases.get("\u81ea\u5b9a\u4e49\u8bcd"));
        handleCustomWordList(customWordList);
    }

    protected void handleCustomWordList(List<AliasesData> customWordList) {
        for (AliasesData aliasesData : customWordList) {
            // Each row becomes a sentence built from its name and the subject id, paired with its
            // comma-split aliases.
            customerWordsAliases.add(new CustomWordsAliasesDTO(QuerySentence.createSimpleSentence(aliasesData.getName(), subjectSchemaBean.getSubjectId()), getAliases(aliasesData)));
        }
    }

    protected void handlePublicFields(SubjectSchemaBean subjectSchemaBean) {
        List<AliasesData> publicFieldList = ListUtils.emptyIfNull(tableName2Aliases.get("\u8de8\u8868\u5b57\u6bb5"));
        // Fields of every public-fields table are flattened into one list, so a row matches a
        // field no matter which of those tables holds it.
        List<TableFieldDataBean> allPublicFields = subjectSchemaBean.findPublicFieldsTable().stream().flatMap(fieldSchemaBean -> fieldSchemaBean.getFields().stream()).collect(Collectors.toList());
        handlePublicField(publicFieldList, allPublicFields);
    }

    protected void handlePublicField(List<AliasesData> publicFieldList, List<TableFieldDataBean> allPublicFields) {
        for (AliasesData aliasesData : publicFieldList) {
            // Row types that match neither case below are ignored.
            switch (aliasesData.getType()) {
                case "\u5b57\u6bb5":
                    allPublicFields.stream()
                            .filter(publicField -> StringUtils.equals(publicField.getFieldData().getField().getTransferName(), aliasesData.getName()))
                            .findAny()
                            .ifPresent(publicField -> fieldAliases.computeIfAbsent("public_fields", k -> new ArrayList<>())
                                    .add(new FieldAliasesDTO(publicField.getFieldData().getField().getId(), aliasesData.getName(), getAliases(aliasesData))));
                    // 字段类型也继续按维度枚举值匹配
                case "\u7ef4\u5ea6\u679a\u4e3e\u503c":
                    // The enum match uses getFieldName while the field match above uses getName,
                    // so a first-type row adds an enum alias only if its field name also names a
                    // public field.
                    allPublicFields.stream()
                            .filter(publicField -> StringUtils.equals(publicField.getFieldData().getField().getTransferName(), aliasesData.getFieldName()))
                            .findAny()
                            .ifPresent(publicField -> dimensionEnumAliases.computeIfAbsent("public_fields", k -> new ArrayList<>())
                                    .add(new DimensionEnumAliasesDTO(publicField.getFieldData().getField().getId(), aliasesData.getFieldName(), aliasesData.getName(), getAliases(aliasesData))));
                    break;
            }
        }
    }

    @NotNull
    protected static List<String> getAliases(AliasesData aliasesData) {
        // Aliases are split on commas with no trimming, and String.split drops trailing empty
        // pieces, so "a, b," gives ["a", " b"].
        return Arrays.stream(StringUtils.alwaysNotNull(aliasesData.getAliases()).split(","))
                .collect(Collectors.toList());
    }

    protected void handleFieldAliases(SubjectSchemaBean subjectSchemaBean) {
        // Every sheet is tried as a table name; a sheet with no table of that name in the schema
        // is skipped whole.
        tableName2Aliases.forEach((tableName, aliasesDataList) -> {
            subjectSchemaBean.findTableByTableName(tableName).ifPresent(tableSchemaBean -> {
                for (AliasesData aliasesData : aliasesDataList) {
                    handleTableAliases(tableName, tableSchemaBean, aliasesData);
                }
            });
        });
    }

    /**
     * Dispatches one row by its type: field and enum rows append to lists keyed by table name,
     * with findAny taking any one field when several share a transfer name. A table-type row
     * replaces the table's alias list, so the last such row in a sheet wins. A row whose type
     * matches no case, or whose name matches no field, adds nothing.
     */
    protected void handleTableAliases(String tableName, TableSchemaBean tableSchemaBean, AliasesData aliasesData) {
        switch (aliasesData.getType()) {
            case "\u5b57\u6bb5":
                tableSchemaBean.getFields().stream()
                        .filter(field -> StringUtils.equals(field.getFieldData().getField().getTransferName(), aliasesData.getName()))
                        .findAny()
                        .ifPresent(fieldDataBean -> fieldAliases.computeIfAbsent(tableName, k -> new ArrayList<>())
                                .add(new FieldAliasesDTO(fieldDataBean.getFieldData().getField().getId(), aliasesData.getName(), getAliases(aliasesData))));
                break;
            case "\u7ef4\u5ea6\u679a\u4e3e\u503c":
                tableSchemaBean.getFields().stream()
                        .filter(field -> StringUtils.equals(field.getFieldData().getField().getTransferName(), aliasesData.getFieldName()))
                        .findAny()
                        .ifPresent(fieldDataBean -> dimensionEnumAliases.computeIfAbsent(tableName, k -> new ArrayList<>())
                                .add(new DimensionEnumAliasesDTO(fieldDataBean.getFieldData().getField().getId(), aliasesData.getFieldName(), aliasesData.getName(), getAliases(aliasesData))));
                break;
            case "\u8868":
                tableAliases.put(tableName, Arrays.stream(StringUtils.alwaysNotNull(aliasesData.getAliases()).split(","))
                        .collect(Collectors.toList()));
                break;
        }
    }

    @Override
    public void doRead() {
        MultiSheetsExcelReader<AliasesData> dataMultiSheetsExcelReader = new MultiSheetsExcelReader<>();
        // The listener factory and head class configure how each sheet's rows are turned into
        // AliasesData objects.
        tableName2Aliases = dataMultiSheetsExcelReader
                .data(excelData)
                .listener(AliasesReadListener::new)
                .head(AliasesData.class).read();
        // If reading produced no map, no handler runs and the getters fall back to empty lists.
        if (tableName2Aliases != null) {
            handleFieldAliases(subjectSchemaBean);
            handlePublicFields(subjectSchemaBean);
            handleCustomerWordsAliases();
        }
    }


    @Override
    public List<FieldAliasesDTO> getFieldAliases(@NotNull String tableName) {
        if (tableName2Aliases == null) {
            return Collections.emptyList();
        }
        // Once read, a table with no matching rows gives null here rather than an empty list,
        // since HashMap.get is used directly.
        return fieldAliases.get(tableName);
    }

    @Override
    public List<DimensionEnumAliasesDTO> getDimensionEnumAliases(@NotNull String tableName) {
        if (tableName2Aliases == null) {
            return Collections.emptyList();
        }
        return dimensionEnumAliases.get(tableName);
    }

    @Override
    public List<CustomWordsAliasesDTO> getCustomerWordsAliases() {
        // Returned with no null guard; it is empty until doRead fills it, and callers share this
        // same list.
        return customerWordsAliases;
    }

    @Override
    public List<String> getTableAliases(@NotNull String tableName) {
        if (tableName2Aliases == null) {
            return Collections.emptyList();
        }
        return tableAliases.get(tableName);
    }

}
