package com.solberix.plugin.conversation.util.excel.listener;

import com.solberix.plugin.conversation.exception.excel.ExcelHeaderNotMatchException;
import com.solberix.plugin.conversation.util.excel.data.BusinessTerm;
import com.fr.third.v2.com.alibaba.excel.context.AnalysisContext;
import com.fr.third.v2.com.alibaba.excel.metadata.data.ReadCellData;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 业务术语表格监听器
 */
public class BusinessTermsReadListener extends BaseReadListener<BusinessTerm> {
    private static final Set<String> EXPECTED_COLUMNS = new HashSet<>();

    static {
        EXPECTED_COLUMNS.add(BusinessTerm.TYPE);
        EXPECTED_COLUMNS.add(BusinessTerm.TABLE_NAME);
        EXPECTED_COLUMNS.add(BusinessTerm.NAME);
        EXPECTED_COLUMNS.add(BusinessTerm.ALIASES);
        EXPECTED_COLUMNS.add(BusinessTerm.FIELD_NAME);
    }

    @Override
    protected BusinessTerm convertMapToData(Map<Integer, String> rowData) {
        BusinessTerm businessTerm = new BusinessTerm();
        // Values are taken by column position 0 to 4, in the same order as the expected columns.
        // Absent cells become null.
        businessTerm.setType(rowData.get(0));
        businessTerm.setTableName(rowData.get(1));
        businessTerm.setName(rowData.get(2));
        businessTerm.setAliases(rowData.get(3));
        businessTerm.setFieldName(rowData.get(4));
        return businessTerm;
    }

    @Override
    public void invokeHead(Map<Integer, ReadCellData<?>> headMap, AnalysisContext context) {
        Set<Map.Entry<Integer, ReadCellData<?>>> entries = headMap.entrySet();
        // Compared as a set, so column order is ignored and duplicate names collapse. Any header
        // other than exactly these five names throws.
        Set<String> typeSet = entries.stream()
                .filter(e -> e.getKey() != null)
                .map(e -> e.getValue().getStringValue())
                .collect(Collectors.toSet());
        if (!EXPECTED_COLUMNS.equals(typeSet)) {
            throw new ExcelHeaderNotMatchException();
        }
    }

    @Override
    public void doAfterAllAnalysed(AnalysisContext analysisContext) {
        // The memory check runs once, after all rows, and only for 5000 rows or more.
        if (data.size() >= 5000) {
            checkMemoryLimit();
        }
    }
}
