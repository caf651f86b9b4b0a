/*
 * Carries one logged SQL query (query id, SQL text, direct-datasource flag, creation timestamp)
 * and copies it field by field to and from QuerySqlLogEntity; toEntity and fromEntity mirror each
 * other, so a field added on one side must be added to both.
 */
package com.solberix.plugin.dora.agent.bean.log;

import com.solberix.plugin.dora.agent.entity.monitor.QuerySqlLogEntity;
import lombok.Data;

@Data
public class QuerySqlLogBean {
    private String queryId;
    private String sqlContent;
    private Boolean isDirectDatasource;
    private Long createdAt;

    public QuerySqlLogEntity toEntity() {
        QuerySqlLogEntity entity = new QuerySqlLogEntity();
        entity.setSqlContent(this.sqlContent);
        entity.setQueryId(this.queryId);
        entity.setCreatedAt(this.createdAt);
        entity.setIsDirectDatasource(this.isDirectDatasource);
        return entity;
    }

    /**
     * Expects a non-null entity, since its getters are called directly.
     */
    public static QuerySqlLogBean fromEntity(QuerySqlLogEntity entity) {
        QuerySqlLogBean querySqlLogBean = new QuerySqlLogBean();
        querySqlLogBean.setQueryId(entity.getQueryId());
        querySqlLogBean.setSqlContent(entity.getSqlContent());
        querySqlLogBean.setIsDirectDatasource(entity.getIsDirectDatasource());
        querySqlLogBean.setCreatedAt(entity.getCreatedAt());
        return querySqlLogBean;
    }
}
