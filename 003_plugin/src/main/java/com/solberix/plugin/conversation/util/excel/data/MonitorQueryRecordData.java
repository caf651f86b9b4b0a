/*
 * Describes one query-monitoring record as twelve string columns and builds a locale-specific
 * header for them. The @ExcelProperty values give fixed column titles. createHeader builds a
 * separate list of twelve single-cell columns in the same order as the fields are declared. It
 * gets each title from createSingleHeader, which asks the international provider for that key's
 * text in the requested locale.
 */
package com.solberix.plugin.conversation.util.excel.data;

import com.solberix.common.api.provider.ProviderFactory;
import com.fr.third.v2.com.alibaba.excel.annotation.ExcelProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

@NoArgsConstructor
@AllArgsConstructor
@Data
public class MonitorQueryRecordData {
    @ExcelProperty(value = "被提问的数据")
    private String subjectName;

    @ExcelProperty(value = "切词结果")
    private String sentence;

    @ExcelProperty(value = "提问时间")
    private String queryTime;

    @ExcelProperty(value = "问题明细")
    private String query;

    @ExcelProperty(value = "问题类型")
    private String queryType;

    @ExcelProperty(value = "用户")
    private String userName;

    @ExcelProperty(value = "意图类型")
    private String intentionStatus;

    @ExcelProperty(value = "意图")
    private String intention;

    @ExcelProperty(value = "多轮")
    private String multipleTurn;

    @ExcelProperty(value = "结果状态")
    private String resultStatus;

    @ExcelProperty(value = "报错码")
    private String errorCode;

    @ExcelProperty(value = "报错详情")
    private String errorDetail;

    /**
     * Returns a new mutable ArrayList on every call. Adding or reordering a field needs a matching
     * change here, because column positions come only from the order of these add calls.
     */
    public static List<List<String>> createHeader(Locale language) {
        List<List<String>> header = new ArrayList<>();
        header.add(createSingleHeader(language, "Fine-Plugin-ChatBI_QueryRecord_SubjectName"));
        header.add(createSingleHeader(language, "Fine-Plugin-ChatBI_QueryRecord_Sentence"));
        header.add(createSingleHeader(language, "Fine-Plugin-ChatBI_QueryRecord_QueryTime"));
        header.add(createSingleHeader(language, "Fine-Plugin-ChatBI_QueryRecord_Query"));
        header.add(createSingleHeader(language, "Fine-Plugin-ChatBI_QueryRecord_QueryType"));
        header.add(createSingleHeader(language, "Fine-Plugin-ChatBI_QueryRecord_UserName"));
        header.add(createSingleHeader(language, "Fine-Plugin-ChatBI_QueryRecord_IntentionStatus"));
        header.add(createSingleHeader(language, "Fine-Plugin-ChatBI_QueryRecord_Intention"));
        header.add(createSingleHeader(language, "Fine-Plugin-ChatBI_QueryRecord_MultipleTurn"));
        header.add(createSingleHeader(language, "Fine-Plugin-ChatBI_QueryRecord_ResultStatus"));
        header.add(createSingleHeader(language, "Fine-Plugin-ChatBI_QueryRecord_ErrorCode"));
        header.add(createSingleHeader(language, "Fine-Plugin-ChatBI_QueryRecord_ErrorDetail"));
        return header;
    }

    // Falls back to the key itself when no localized text exists
    private static List<String> createSingleHeader(Locale language, String key) {
        // singletonList wraps each title as an immutable one-cell column. Only a null lookup falls
        // back to the key, so an empty string returned by the provider would still be used as the
        // title.
        return Collections.singletonList(Optional.ofNullable(
                ProviderFactory.INSTANCE.getInternationalProvider()
                        .getLocalText(language, key)).orElse(key));
    }
}
