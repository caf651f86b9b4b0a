/*
 * Reads an alias workbook into AliasesData lists grouped by table name. It then resolves each
 * entry against the subject schema into four results: field aliases per table, dimension-enum
 * value aliases per table, table aliases, and custom-word sentences. doRead runs the steps in a
 * fixed order (field aliases, then public fields, then custom words), each filling its own
 * collection from tableName2Aliases. Subclasses change behaviour by overriding these protected
 * steps. The getters return empty lists until a read has produced a grouping.
 */
package com.solberix.plugin.conversation.util.excel.reader;

import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.TableFieldDataBean;
import com.solberix.plugin.ai.base.schema.TableSchemaBean;
import com.solberix.plugin.conversation.constants.ConversationConstants;
import com.solberix.plugin.conversation.dto.CustomWordsAliasesDTO;
import com.solberix.plugin.conversation.dto.DimensionEnumAliasesDTO;
import com.solberix.plugin.conversation.dto.FieldAliasesDTO;
import com.solberix.plugin.conversation.util.excel.data.AliasesData;
import com.solberix.plugin.conversation.util.excel.listener.AliasesReadListener;
import com.solberix.utils.CollectionUtils;
import com.fr.stable.StringUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.ListUtils;
import org.jetbrains.annotations.NotNull;

public class SubjectAliasesExcelReader implements AliasesExcelReader {

    /**
     * Keyed by table name, or by "public_fields" for cross-table fields. Each value is a list with
     * one DTO per matched alias row.
     */
    protected final Map<String, List<FieldAliasesDTO>> fieldAliases = new HashMap<>();
    protected final Map<String, List<DimensionEnumAliasesDTO>> dimensionEnumAliases = new HashMap<>();
    /**
     * Filled by handleCustomWordList. getCustomerWordsAliases returns this same list, not a copy.
     */
    protected final List<CustomWordsAliasesDTO> customerWordsAliases = new ArrayList<>();
    /**
     * One alias list per table; a later TABLE row for the same table replaces the earlier list.
     */
    protected final Map<String, List<String>> tableAliases = new HashMap<>();

    /**
     * Null until doRead assigns it. The getters test it to tell "not read yet" apart from "read".
     */
    protected Map<String, List<AliasesData>> tableName2Aliases;
    protected final InputStream excelData;
    protected final SubjectSchemaBean subjectSchemaBean;

    public SubjectAliasesExcelReader(InputStream excelData, SubjectSchemaBean subjectSchemaBean) {
        this.excelData = excelData;
        this.subjectSchemaBean = subjectSchemaBean;
    }

    /**
     * Handles only the CUSTOM_WORDS group, and only when it exists and is non-empty.
     */
    protected void handleCustomerWordsAliases() {
        List<AliasesData> customWordList = tableName2Aliases.get(ConversationConstants.Excel.CUSTOM_WORDS);
        if (CollectionUtils.isNotEmpty(customWordList)) {
            handleCustomWordList(customWordList);
        }
    }

    /**
     * Each row's name becomes a simple query sentence bound to the schema's subject id, paired
     * with its comma-split aliases.
     */
    protected void handleCustomWordList(List<AliasesData> customWordList) {
        for (AliasesData aliasesData : customWordList) {
            customerWordsAliases.add(new CustomWordsAliasesDTO(
                    QuerySentence.createSimpleSentence(aliasesData.getName(), subjectSchemaBean.getSubjectId()),
                    getAliases(aliasesData), false));
        }
    }

    protected void handlePublicFields(SubjectSchemaBean subjectSchemaBean) {
        // A missing CROSS_TABLE_FIELD group becomes an empty list, so handlePublicField loops zero
        // times instead of failing.
        List<AliasesData> publicFieldList = ListUtils.emptyIfNull(tableName2Aliases.get(ConversationConstants.Excel.CROSS_TABLE_FIELD));
        List<TableFieldDataBean> allPublicFields = subjectSchemaBean.findPublicFieldsTable().stream()
                .flatMap(fieldSchemaBean -> fieldSchemaBean.getFields().stream())
                .collect(Collectors.toList());

        handlePublicField(publicFieldList, allPublicFields);
    }

    protected void handlePublicField(List<AliasesData> publicFieldList, List<TableFieldDataBean> allPublicFields) {
        for (AliasesData aliasesData : publicFieldList) {
            String typeValue = aliasesData.getType();
            if (ConversationConstants.Excel.FIELD.equals(typeValue)) {
                // A FIELD row matches a public field whose transfer name equals the row's name. If
                // several match, findAny picks one; if none match, the row is dropped.
                allPublicFields.stream()
                        .filter(publicField -> StringUtils.equals(publicField.getFieldData().getField().getTransferName(), aliasesData.getName()))
                        .findAny().ifPresent(publicField -> Objects.requireNonNull(fieldAliases.computeIfAbsent("public_fields", k -> new ArrayList<>()))
                                .add(new FieldAliasesDTO(
                                        publicField.getFieldData().getField().getId(),
                                        aliasesData.getName(),
                                        getAliases(aliasesData),
                                        false)));
            } else if (ConversationConstants.Excel.DIMENSION_ENUM.equals(typeValue)) {
                // A DIMENSION_ENUM row matches on the fieldName column, while the row's name is
                // the enum value being aliased.
                allPublicFields.stream()
                        .filter(publicField -> StringUtils.equals(publicField.getFieldData().getField().getTransferName(), aliasesData.getFieldName()))
                        .findAny().ifPresent(publicField -> Objects.requireNonNull(dimensionEnumAliases.computeIfAbsent("public_fields", k -> new ArrayList<>()))
                                .add(new DimensionEnumAliasesDTO(
                                        publicField.getFieldData().getField().getId(),
                                        aliasesData.getFieldName(),
                                        aliasesData.getName(),
                                        getAliases(aliasesData),
                                        false)));
            }
        }
    }

    @NotNull
    protected static List<String> getAliases(AliasesData aliasesData) {
        // Splits on commas without trimming. For example, "a, b" gives ["a", " b"], and "a,b,,"
        // gives ["a", "b"] because String.split drops trailing empty parts.
        return Arrays.stream(StringUtils.alwaysNotNull(aliasesData.getAliases()).split(","))
                .collect(Collectors.toList());
    }

    protected void handleFieldAliases(SubjectSchemaBean subjectSchemaBean) {
        // Groups whose key names no table in the schema are skipped entirely, which includes the
        // custom-word and cross-table groups unless a table happens to bear that name.
        tableName2Aliases.forEach((tableName, aliasesDataList) -> {
            subjectSchemaBean.findTableByTableName(tableName).ifPresent(tableSchemaBean -> {
                for (AliasesData aliasesData : aliasesDataList) {
                    handleTableAliases(tableName, tableSchemaBean, aliasesData);

                }
            });
        });
    }

    protected void handleTableAliases(String tableName, TableSchemaBean tableSchemaBean, AliasesData aliasesData) {
        String typeValue = aliasesData.getType();
        if (ConversationConstants.Excel.FIELD.equals(typeValue)) {
            // Field aliases are matched by transfer name within this table only. Unmatched rows
            // add nothing, and findAny picks one field when several share a transfer name.
            tableSchemaBean.getFields().stream()
                    .filter(fieldSchemaBean -> StringUtils.equals(fieldSchemaBean.getFieldData().getField().getTransferName(), aliasesData.getName()))
                    .findAny().ifPresent(fieldDataBean -> Objects.requireNonNull(fieldAliases.computeIfAbsent(tableName, k -> new ArrayList<>()))
                            .add(new FieldAliasesDTO(
                                    fieldDataBean.getFieldData().getField().getId(),
                                    aliasesData.getName(),
                                    getAliases(aliasesData),
                                    false)));
        } else if (ConversationConstants.Excel.DIMENSION_ENUM.equals(typeValue)) {
            // Enum rows locate their field through the fieldName column, then record the row's
            // name as the enum value.
            tableSchemaBean.getFields().stream()
                    .filter(fieldSchemaBean -> StringUtils.equals(fieldSchemaBean.getFieldData().getField().getTransferName(), aliasesData.getFieldName()))
                    .findAny().ifPresent(fieldDataBean -> Objects.requireNonNull(dimensionEnumAliases.computeIfAbsent(tableName, k -> new ArrayList<>()))
                            .add(new DimensionEnumAliasesDTO(
                                    fieldDataBean.getFieldData().getField().getId(),
                                    aliasesData.getFieldName(),
                                    aliasesData.getName(),
                                    getAliases(aliasesData),
                                    false)));
        } else if (ConversationConstants.Excel.TABLE.equals(typeValue)) {
            // put overwrites, so if a table has two TABLE rows, the last one read wins.
            tableAliases.put(tableName, Arrays.stream(StringUtils.alwaysNotNull(aliasesData.getAliases()).split(","))
                    .collect(Collectors.toList()));
        }
    }

    @Override
    public void doRead() {
        MultiSheetsExcelReader<AliasesData> dataMultiSheetsExcelReader = new MultiSheetsExcelReader<>();
        // Reads every sheet through AliasesReadListener with AliasesData.HEADERS; the handlers run
        // only when the read returns a map.
        tableName2Aliases = dataMultiSheetsExcelReader.data(excelData).listener(AliasesReadListener::new).head(AliasesData.HEADERS).read();
        if (tableName2Aliases != null) {
            handleFieldAliases(subjectSchemaBean);
            handlePublicFields(subjectSchemaBean);
            handleCustomerWordsAliases();
        }
    }

    @Override
    public List<FieldAliasesDTO> getFieldAliases(@NotNull String tableName) {
        // Before a read this returns an empty list. After a read, a table with no recorded field
        // aliases gets Map.get's null.
        if (tableName2Aliases == null) {
            return Collections.emptyList();
        } else return fieldAliases.get(tableName);
    }

    @Override
    public List<DimensionEnumAliasesDTO> getDimensionEnumAliases(@NotNull String tableName) {
        if (tableName2Aliases == null) {
            return Collections.emptyList();
        } else return dimensionEnumAliases.get(tableName);
    }

    @Override
    public List<CustomWordsAliasesDTO> getCustomerWordsAliases() {
        // The live internal list is returned, so callers see later additions and any change they
        // make lands in the reader.
        return customerWordsAliases;
    }

    @Override
    public List<String> getTableAliases(@NotNull String tableName) {
        // The same rule as the other table getters: an empty list before a read, and afterwards
        // whatever tableAliases holds for the name, including null.
        if (tableName2Aliases == null) {
            return Collections.emptyList();
        } else return tableAliases.get(tableName);
    }
}
