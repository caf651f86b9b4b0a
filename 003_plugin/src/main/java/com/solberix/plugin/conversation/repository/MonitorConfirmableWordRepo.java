package com.solberix.plugin.conversation.repository;

import com.solberix.plugin.conversation.bean.session.DisambiguationBean;
import com.solberix.plugin.conversation.entity.monitor.MonitorConfirmableWordEntity;

import java.util.List;
import java.util.Set;

/**
 * @description: 监控的消歧和缺失词语
 */
public interface MonitorConfirmableWordRepo {
    /**
     * 获取监控需要处理的歧义词
     *
     * @param queryId 查询id
     * @return 监控需要处理的歧义词列表
     */
    List<MonitorConfirmableWordEntity> getMonitorDisambiguationRecords(String queryId);

    /**
     * 获取监控需要处理的缺失词
     *
     * @param queryId 查询id
     * @return 监控需要处理的缺失词列表
     */
    List<MonitorConfirmableWordEntity> getMonitorMissingWordRecords(String queryId);

    /**
     * 获取监控需要处理的歧义词
     *
     * @param queryIds 查询id列表
     * @return 监控需要处理的歧义词列表
     */
    List<MonitorConfirmableWordEntity> getMonitorDisambiguationRecords(Set<String> queryIds);

    /**
     * 获取监控需要处理的缺失词
     *
     * @param queryIds 查询id列表
     * @return 监控需要处理的缺失词列表
     */
    List<MonitorConfirmableWordEntity> getMonitorMissingWordRecords(Set<String> queryIds);

    /**
     * 获取监控需要处理的歧义词和缺失词
     *
     * @param queryId 查询id
     * @return 监控需要处理的歧义词和缺失词列表
     */
    List<MonitorConfirmableWordEntity> getMonitorConfirmableWordRecords(String queryId);

    /**
     * 获取监控需要处理的全部歧义词和缺失词列表
     * 通过查询id列表获取监控需要处理的歧义词和缺失词列表
     *
     * @param queryIds 查询id列表
     * @return 监控需要处理的歧义词和缺失词列表
     */
    List<MonitorConfirmableWordEntity> getMonitorConfirmableWordRecords(Set<String> queryIds);

    /**
     * 获取当前人、当前主题列表的监控需要做的事情列表
     * 用于获取当前用户所在主题下你需要处理的监控词信息
     *
     * @param subjectIds subject id
     * @param userId     用户id
     * @return 监控需要处理的歧义词和缺失词列表
     */
    List<MonitorConfirmableWordEntity> getMonitorConfirmableWordRecordsBySubjectIdsAndUserId(List<String> subjectIds, String userId);

    /**
     * 获取监控中在给定用户下存在的监控数据中 需要处理的 也就是选项不为空的所有 包含歧义和缺失
     *
     * @param userId 用户id
     */
    List<MonitorConfirmableWordEntity> getUserNotEmptyConfirmableWordRecords(String userId);

    /**
     * Updates the stored confirm fields of this query from the given disambiguation beans.
     */
    void updateConfirmFields(String queryId, List<DisambiguationBean> disambiguationBeans);

    /**
     * Saves confirm fields for the given user. Only that user's records of the listed subjects are
     * covered.
     */
    void saveConfirmFields(String currentUserId, List<String> subjectIds, List<DisambiguationBean> disambiguations);

    /**
     * Matched by the disambiguation beans themselves. No user or subject filter is applied.
     */
    void deleteConfirmRecords(List<DisambiguationBean> disambiguations);
}
