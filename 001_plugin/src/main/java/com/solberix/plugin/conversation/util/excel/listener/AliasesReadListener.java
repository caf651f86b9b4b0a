/*
 * Reads an alias sheet row by row into AliasesData, rejecting any sheet whose header row is not
 * exactly the four expected column names, and inherits the row cap and memory checks of
 * BaseReadListener.
 */
package com.solberix.plugin.conversation.util.excel.listener;

import com.solberix.plugin.conversation.exception.excel.ExcelHeaderNotMatchException;
import com.solberix.plugin.conversation.util.excel.data.AliasesData;
import com.fr.third.v2.com.alibaba.excel.context.AnalysisContext;
import com.fr.third.v2.com.alibaba.excel.metadata.data.ReadCellData;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class AliasesReadListener extends BaseReadListener<AliasesData> {

    private static final Set<String> EXPECTED_COLUMNS = new HashSet<>();

    static {
        EXPECTED_COLUMNS.add(AliasesData.TYPE);
        EXPECTED_COLUMNS.add(AliasesData.NAME);
        EXPECTED_COLUMNS.add(AliasesData.ALIASES);
        EXPECTED_COLUMNS.add(AliasesData.FIELD_NAME);
    }

    @Override
    protected AliasesData convertMapToData(Map<Integer, String> rowData) {
        final AliasesData aliasesData = new AliasesData();
        // Columns are taken by zero-based position as type, name, aliases and field name, whatever
        // order the header titles appear in.
        aliasesData.setType(rowData.get(0));
        aliasesData.setName(rowData.get(1));
        aliasesData.setAliases(rowData.get(2));
        aliasesData.setFieldName(rowData.get(3));
        return aliasesData;
    }

    @Override
    public void invokeHead(Map<Integer, ReadCellData<?>> headMap, AnalysisContext context) {
        final Set<Map.Entry<Integer, ReadCellData<?>>> entries = headMap.entrySet();
        // Compared as sets, so header order and repeated titles go undetected, while any missing,
        // extra or renamed column fails the match.
        final Set<String> typeSet = entries.stream().filter(e->e.getKey()!=null).map(e-> e.getValue().getStringValue()).collect(Collectors.toSet());
        if (!EXPECTED_COLUMNS.equals(typeSet)) {
            throw new ExcelHeaderNotMatchException();
        }
    }

    @Override
    public void doAfterAllAnalysed(AnalysisContext analysisContext) {
        // A second memory check after the whole sheet is read, run on the full list when it holds
        // at least 5000 rows, after the check at exactly 5000 in invoke.
        if (data.size() >= 5000) {
            checkMemoryLimit();
        }
    }
}
