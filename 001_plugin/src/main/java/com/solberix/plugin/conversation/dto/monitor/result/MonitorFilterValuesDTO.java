/*
 * Choice lists offered by the question-detail filters: users as id and display-name pairs, with
 * the missing words and disambiguations as plain strings.
 */
package com.solberix.plugin.conversation.dto.monitor.result;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 问答明细的筛选项：提问用户、缺失词与消歧词
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MonitorFilterValuesDTO {
    private List<UserIdName> users;
    private List<String> missingWords;
    private List<String> disambiguations;

    /**
     * A user id with the name shown for it.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class UserIdName {
        private String userId;
        private String displayName;
    }
}
