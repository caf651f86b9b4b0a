package com.solberix.plugin.dora.agent.repository;

import com.solberix.plugin.dora.agent.bean.log.QuerySqlLogBean;

import java.util.List;

/**
 * Query SQL 日志 Repository
 */
public interface QuerySqlLogRepo {

    /**
     * 批量保存日志
     */
    void batchSave(List<QuerySqlLogBean> beans);

    /**
     * 根据 queryId 查询 SQL 日志
     */
    List<QuerySqlLogBean> findByQueryId(String queryId);

    /**
     * 根据 queryId 删除 SQL 日志
     */
    void deleteByQueryId(String queryId);
}
