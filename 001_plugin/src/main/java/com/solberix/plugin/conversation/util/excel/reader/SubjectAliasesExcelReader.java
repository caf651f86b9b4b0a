/*
 * Turns an alias workbook into lookup tables for one subject. doRead parses every sheet into
 * AliasesData rows keyed by sheet name, then fills four result holders: per-table field aliases,
 * per-table dimension-enum aliases, per-table alias lists and custom-word sentences. Sheets are
 * matched to tables by name, the cross-table-field sheet is matched against the subject's public
 * fields and stored under "public_fields", and the custom-words sheet becomes query sentences. The
 * getters read these holders, so doRead must run first; before it the table getters return empty
 * lists.
 */
package com.solberix.plugin.conversation.util.excel.reader;

import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.subject.TableFieldDataBean;
import com.solberix.plugin.conversation.bean.subject.TableSchemaBean;
import com.solberix.plugin.conversation.constants.ConversationConstants;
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
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.ListUtils;
import org.jetbrains.annotations.NotNull;

public class SubjectAliasesExcelReader implements AliasesExcelReader {

    /**
     * Keyed by table name, or by "public_fields" for cross-table fields; each list is only
     * appended to, so repeated rows add duplicate entries.
     */
    protected final Map<String, List<FieldAliasesDTO>> fieldAliases = new HashMap<>();
    protected final Map<String, List<DimensionEnumAliasesDTO>> dimensionEnumAliases = new HashMap<>();
    protected final List<CustomWordsAliasesDTO> customerWordsAliases = new ArrayList<>();
    protected final Map<String, List<String>> tableAliases = new HashMap<>();
    /**
     * Null until doRead assigns the map of sheet name to rows; the table getters treat null as not
     * yet read.
     */
    protected Map<String, List<AliasesData>> tableName2Aliases;

    protected final InputStream excelData;
    protected final SubjectSchemaBean subjectSchemaBean;


    public SubjectAliasesExcelReader(InputStream excelData, SubjectSchemaBean subjectSchemaBean) {
        this.excelData = excelData;
        this.subjectSchemaBean = subjectSchemaBean;
    }

    protected void handleCustomerWordsAliases() {
        // A missing custom-words sheet becomes an empty list, so nothing is added.
        final List<AliasesData> customWordList = ListUtils.emptyIfNull(tableName2Aliases.get(ConversationConstants.Excel.CUSTOM_WORDS));
        handleCustomWordList(customWordList);
    }

    protected void handleCustomWordList(List<AliasesData> customWordList) {
        for (AliasesData aliasesData : customWordList) {
            // Each row's name becomes a simple query sentence tied to this subject's id, paired
            // with its split aliases.
            customerWordsAliases.add(new CustomWordsAliasesDTO(QuerySentence.createSimpleSentence(aliasesData.getName(), subjectSchemaBean.getSubjectId()), getAliases(aliasesData)));
        }
    }

    protected void handlePublicFields(SubjectSchemaBean subjectSchemaBean) {
        final List<AliasesData> publicFieldList = ListUtils.emptyIfNull(tableName2Aliases.get(ConversationConstants.Excel.CROSS_TABLE_FIELD));
        // Flattens the fields of every public-field table into one list, which is then searched by
        // transfer name.
        final List<TableFieldDataBean> allPublicFields = subjectSchemaBean.findPublicFieldsTable()
                .stream()
                .flatMap(fieldSchemaBean -> fieldSchemaBean.getFields().stream())
                .collect(Collectors.toList());
        handlePublicField(publicFieldList, allPublicFields);
    }

    /**
     * FIELD rows match a public field on the name column and DIMENSION_ENUM rows on the field-name
     * column; the first match found is used, and unmatched rows and other types are dropped
     * without error.
     */
    protected void handlePublicField(List<AliasesData> publicFieldList, List<TableFieldDataBean> allPublicFields) {
        for (AliasesData aliasesData : publicFieldList) {
            final String typeValue = aliasesData.getType();
            if (ConversationConstants.Excel.FIELD.equals(typeValue)) {
                allPublicFields
                        .stream()
                        .filter(publicField -> StringUtils.equals(publicField.getFieldData().getField().getTransferName(), aliasesData.getName()))
                        .findAny()
                        .ifPresent(publicField -> Objects.requireNonNull(fieldAliases.computeIfAbsent("public_fields", k -> new ArrayList<>())).add(
                                new FieldAliasesDTO(publicField.getFieldData().getField().getId(), aliasesData.getName(), getAliases(aliasesData))
                        ));
            } else if (ConversationConstants.Excel.DIMENSION_ENUM.equals(typeValue)) {
                allPublicFields
                        .stream()
                        .filter(publicField -> StringUtils.equals(publicField.getFieldData().getField().getTransferName(), aliasesData.getFieldName()))
                        .findAny()
                        .ifPresent(publicField -> Objects.requireNonNull(dimensionEnumAliases.computeIfAbsent("public_fields", k -> new ArrayList<>())).add(
                                new DimensionEnumAliasesDTO(publicField.getFieldData().getField().getId(),
                                        aliasesData.getFieldName(),
                                        aliasesData.getName(),
                                        getAliases(aliasesData)
                                )
                        ));
            }
        }

    }

    @NotNull
    protected static List<String> getAliases(AliasesData aliasesData) {
        // Splits on commas without trimming, so "a, b,,c," gives ["a", " b", "", "c"] because
        // String.split drops only trailing empties, and a null aliases cell gives a single empty
        // string.
        return Arrays.stream(StringUtils.alwaysNotNull(aliasesData.getAliases()).split(","))
                .collect(Collectors.toList());
    }

    protected void handleFieldAliases(SubjectSchemaBean subjectSchemaBean) {
        // Sheets whose name matches no table of the subject are skipped whole, so the custom-words
        // and cross-table sheets are left out here unless a table shares their name.
        tableName2Aliases.forEach((tableName, aliasesDataList) -> {
            subjectSchemaBean.findTableByTableName(tableName).ifPresent(tableSchemaBean -> {
                for (AliasesData aliasesData : aliasesDataList) {
                    handleTableAliases(tableName, tableSchemaBean, aliasesData);
                }
            });
        });
    }

    protected void handleTableAliases(String tableName, TableSchemaBean tableSchemaBean, AliasesData aliasesData) {
        final String typeValue = aliasesData.getType();
        if (ConversationConstants.Excel.FIELD.equals(typeValue)) {
            tableSchemaBean
                    .getFields()
                    .stream()
                    .filter(fieldSchemaBean -> StringUtils.equals(fieldSchemaBean.getFieldData().getField().getTransferName(), aliasesData.getName()))
                    .findAny()
                    .ifPresent(fieldDataBean -> Objects.requireNonNull(fieldAliases.computeIfAbsent(tableName, k -> new ArrayList<>())).add(
                            new FieldAliasesDTO(fieldDataBean.getFieldData().getField().getId(), aliasesData.getName(), getAliases(aliasesData))
                    ));
        } else if (ConversationConstants.Excel.DIMENSION_ENUM.equals(typeValue)) {
            tableSchemaBean
                    .getFields()
                    .stream()
                    .filter(fieldSchemaBean -> StringUtils.equals(fieldSchemaBean.getFieldData().getField().getTransferName(), aliasesData.getFieldName()))
                    .findAny()
                    .ifPresent(fieldDataBean -> Objects.requireNonNull(dimensionEnumAliases.computeIfAbsent(tableName, k -> new ArrayList<>())).add(
                            new DimensionEnumAliasesDTO(fieldDataBean.getFieldData().getField().getId(),
                                    aliasesData.getFieldName(),
                                    aliasesData.getName(),
                                    getAliases(aliasesData)
                            )
                    ));
        } else if (ConversationConstants.Excel.TABLE.equals(typeValue)) {
            // put replaces, so when one sheet has several TABLE rows only the last one's aliases
            // are kept.
            tableAliases.put(
                    tableName,
                    Arrays.stream(
                                    StringUtils.alwaysNotNull(aliasesData.getAliases()).split(",")
                            )
                            .collect(Collectors.toList())
            );
        }
    }

    @Override
    public void doRead() {
        final MultiSheetsExcelReader<AliasesData> dataMultiSheetsExcelReader = new MultiSheetsExcelReader<>();
        // Each sheet gets a new AliasesReadListener, so a wrong header or more than 10000 rows in
        // any sheet throws out of doRead before any aliases are built.
        tableName2Aliases = dataMultiSheetsExcelReader.data(excelData).listener(AliasesReadListener::new).head(AliasesData.HEADERS).read();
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
        // Returns the stored list itself, or null for a table that received no field aliases.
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
        // Not guarded by the read check; before doRead it is simply the empty list.
        return customerWordsAliases;
    }

    @Override
    public List<String> getTableAliases(@NotNull String tableName) {
        if (tableName2Aliases == null) {
            return Collections.emptyList();
        }
        // Null for a table whose sheet had no TABLE row.
        return tableAliases.get(tableName);
    }
}
