package com.solberix.plugin.conversation.api.bean;

import lombok.Data;

/**
 * 当前用户有权限查看的一张报表的简要信息
 */
@Data
public class SimpleReportInfo {
}
