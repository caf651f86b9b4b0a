/*
 * Holds one row of a benchmark query sheet (a source type label, a subject name and a query) and a
 * three-column header. The header columns follow the same order as the fields, and their text is
 * localized once when the class loads.
 */
package com.solberix.plugin.conversation.util.excel.data;

import com.solberix.common.api.provider.ProviderFactory;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class BenchmarkQueryExcelRow {
    /**
     * Resolved during static initialization with no locale argument, so these final titles stay
     * fixed for the life of the class rather than following each request's language.
     */
    public static final String HEADER_TYPE = ProviderFactory.INSTANCE.getInternationalProvider()
            .getLocalText("Fine-Plugin-ChatBI_Benchmark_Excel_Header_Type");
    public static final String HEADER_DATA_SOURCE = ProviderFactory.INSTANCE.getInternationalProvider()
            .getLocalText("Fine-Plugin-ChatBI_Benchmark_Excel_Header_DataSource");
    public static final String HEADER_QUERY = ProviderFactory.INSTANCE.getInternationalProvider()
            .getLocalText("Fine-Plugin-ChatBI_Benchmark_Excel_Header_Query");

    public static final List<List<String>> HEADERS = Arrays.asList(
            Collections.singletonList(HEADER_TYPE),
            Collections.singletonList(HEADER_DATA_SOURCE),
            Collections.singletonList(HEADER_QUERY));

    private String sourceTypeDisplay;
    private String subjectName;
    private String query;
}
