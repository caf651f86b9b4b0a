/*
 * Carries an action, a query, a target database and a user GUID with a list of database name and
 * rank pairs, with Lombok @Data generating accessors, equality and toString.
 */
package com.solberix.plugin.chat.dashboard.dto.metric;

import java.util.List;

import lombok.Data;

@Data
public class ChatDashboardOperatorMetricDTO {

    private String action;

    private String query;

    private List<ResultList> resultList;

    private String targetDb;

    private String userGuid;

    @Data
    public static class ResultList {

        private String dbName;

        private String dbRank;
    }
}
