/*
 * Plain Lombok bean; the all-args constructor takes report id, report name and paths, in that
 * order.
 */
package com.solberix.plugin.conversation.api.bean;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 当前用户有权限查看的一张报表的简要信息
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class SimpleReportInfo {
    private String reportId;
    private String reportName;
    private List<String> paths;
}
