/*
 * Contract for an alias source read from a spreadsheet: field, dimension enum value and table
 * aliases are looked up by table name, while custom-word aliases are returned for the whole
 * source.
 */
package com.solberix.plugin.conversation.util.excel.reader;

import com.solberix.plugin.conversation.dto.CustomWordsAliasesDTO;
import com.solberix.plugin.conversation.dto.DimensionEnumAliasesDTO;
import com.solberix.plugin.conversation.dto.FieldAliasesDTO;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface AliasesExcelReader{

    List<FieldAliasesDTO> getFieldAliases(@NotNull String tableName);

    List<DimensionEnumAliasesDTO> getDimensionEnumAliases(@NotNull String tableName);

    List<CustomWordsAliasesDTO> getCustomerWordsAliases();

    List<String> getTableAliases(@NotNull String tableName);

    void doRead();
}
