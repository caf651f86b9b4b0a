/*
 * Row model that maps one monitored query record to a spreadsheet row through the bundled
 * EasyExcel library, with the header text of each column taken from its ExcelProperty annotation.
 */
package com.solberix.plugin.conversation.util.excel.data;

import com.fr.third.v2.com.alibaba.excel.annotation.ExcelProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Lombok generates accessors, equality, toString and both constructors; the all-arguments
 * constructor takes the twelve values in field declaration order. Every field is a String, so
 * times, statuses and codes are held as text.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class MonitorQueryRecordData {

    @ExcelProperty("被提问的数据")
    private String subjectName;

    @ExcelProperty("切词结果")
    private String sentence;

    @ExcelProperty("提问时间")
    private String queryTime;

    @ExcelProperty("问题明细")
    private String query;

    @ExcelProperty("问题类型")
    private String queryType;

    @ExcelProperty("用户")
    private String userName;

    @ExcelProperty("意图类型")
    private String intentionStatus;

    @ExcelProperty("意图")
    private String intention;

    @ExcelProperty("多轮")
    private String multipleTurn;

    @ExcelProperty("结果状态")
    private String resultStatus;

    @ExcelProperty("报错码")
    private String errorCode;

    @ExcelProperty("报错详情")
    private String errorDetail;


}
