/*
 * Reads a business-terms workbook and feeds it into the alias handling inherited from
 * SubjectAliasesExcelReader. doRead reads the BusinessTerm rows, regroups them by each row's own
 * table name into AliasesData lists, and then runs the inherited field, public-field and
 * custom-word handlers on that grouping.
 */
package com.solberix.plugin.conversation.util.excel.reader;

import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.conversation.constants.ConversationConstants;
import com.solberix.plugin.conversation.util.excel.data.AliasesData;
import com.solberix.plugin.conversation.util.excel.data.BusinessTerm;
import com.solberix.plugin.conversation.util.excel.listener.BusinessTermsReadListener;

import java.io.InputStream;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * 业务术语excel解析器
 */
public class BusinessTermsExcelReader extends SubjectAliasesExcelReader {

    /**
     * The raw result of the multi-sheet read, kept as returned before regrouping.
     */
    protected Map<String, List<BusinessTerm>> businessTermsAliases;


    public BusinessTermsExcelReader(InputStream excelData, SubjectSchemaBean subjectSchemaBean) {
        super(excelData, subjectSchemaBean);
    }

    @Override
    public void doRead() {
        MultiSheetsExcelReader<BusinessTerm> dataMultiSheetsExcelReader = new MultiSheetsExcelReader<>();
        businessTermsAliases = dataMultiSheetsExcelReader.data(excelData).listener(BusinessTermsReadListener::new).head(BusinessTerm.HEADERS).read();
        // toTableName2Aliases never returns null, so the three handlers below always run; an empty
        // workbook simply gives them nothing to process.
        tableName2Aliases = toTableName2Aliases(businessTermsAliases);
        if (tableName2Aliases != null) {
            handleFieldAliases(subjectSchemaBean);
            handlePublicFields(subjectSchemaBean);
            handleCustomerWordsAliases();
        }
    }

    protected Map<String, List<AliasesData>> toTableName2Aliases(Map<String, List<BusinessTerm>> businessTermsAliases) {
        // An empty map rather than null keeps later lookups such as get or forEach free of null
        // checks.
        if (businessTermsAliases == null || businessTermsAliases.isEmpty()) {
            return new LinkedHashMap<>();
        }
        // Rows from every list are merged and grouped by their table-name cell, with a null table
        // name grouped under CUSTOM_WORDS. For example, rows (table orders, name amount) and (no
        // table, name X) give {orders: [amount], CUSTOM_WORDS: [X]}. LinkedHashMap keeps the order
        // in which each key first appears.
        return businessTermsAliases.values().stream()
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .collect(Collectors.groupingBy(
                        b -> Optional.ofNullable(b.getTableName()).orElse(ConversationConstants.Excel.CUSTOM_WORDS),
                        LinkedHashMap::new,
                        Collectors.mapping(
                                b -> new AliasesData(b.getType(), b.getName(), b.getAliases(), b.getFieldName()),
                                Collectors.toList()
                        )
                ));
    }
}
