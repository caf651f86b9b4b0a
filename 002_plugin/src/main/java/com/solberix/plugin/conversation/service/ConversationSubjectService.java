package com.solberix.plugin.conversation.service;

import com.solberix.burger.api.bean.configuration.table.field.BusinessFieldBean;
import com.solberix.burger.api.request.configuration.search.SearchRequestBean;
import com.solberix.burger.api.response.configuration.search.SearchResultBean;
import com.solberix.burger.api.response.configuration.subject.SimpleSubjectBean;
import com.solberix.burger.api.response.configuration.subject.SubjectItemResponseBean;
import com.solberix.burger.api.response.configuration.table.TablePagePreviewInfoResponseBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.dashboard.api.bean.report.FineReportPool;
import com.solberix.plugin.ai.base.schema.SubjectDataBean;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.SubjectTableBean;
import com.solberix.plugin.ai.base.schema.TableSchemaBean;
import com.solberix.plugin.conversation.api.bean.SimpleSubjectTableInfo;

import java.util.List;

/**
 * Every read here takes a UserAuthority, and getReportPool also takes a userId, so what comes back
 * depends on the caller's permissions.
 */
public interface ConversationSubjectService {
    /**
     * 获得Subject对象数据
     */
    SubjectItemResponseBean getSubjectItem(String id, UserAuthority userAuthority);


    /**
     * 根据主题id获取主题的基本信息
     */
    List<SimpleSubjectBean> getSubjectInfoByIds(List<String> subjectIds, UserAuthority userAuthority);

    /**
     * 获取tableId对应的字段id列表
     */
    List<BusinessFieldBean> getAITableFields(String publishedTableId, String subjectId, UserAuthority userAuthority);

    /**
     * 获取tableIds对应的字段id列表
     */
    List<List<BusinessFieldBean>> getAITableFields(List<String> tableIds, String subjectId, UserAuthority userAuthority);

    /**
     * 获取指定subjectId下tableId的表所有字段id
     * 已过滤掉隐藏的表
     */
    List<BusinessFieldBean> loadSubjectTableBusinessFields(String subjectId, String tableId, UserAuthority userAuthority);

    /**
     * 加载主题下所有schema信息
     *
     * @param subjectId 主题Id
     * @return schema
     */
    SubjectSchemaBean loadAllSubjectSchemaBean(String subjectId, UserAuthority userAuthority);

    /**
     * loadDimensionEnum selects whether dimension enum values are loaded into the schema; the
     * two-argument form takes no such flag.
     */
    SubjectSchemaBean loadAllSubjectSchemaBean(String subjectId, UserAuthority userAuthority, boolean loadDimensionEnum);

    /**
     * 不包含字段别名、字段关联关系
     */
    SubjectSchemaBean loadPlainSubjectSchemaBean(String subjectId, UserAuthority userAuthority);

    /**
     * 获取指定主体下，表的schema列表
     *
     * @param subjectIds 主题id列表
     */
    List<SubjectTableBean> getSubjectTableBeanList(List<String> subjectIds, UserAuthority userAuthority);

    /**
     * 获取指定标签下，表的schema列表
     */
    List<SubjectTableBean> getSubjectTableBeanListByTagId(String tagId, UserAuthority userAuthority);

    /**
     * 获取用户权限下可见的主题下的对应的表, 按主题动态分组
     *
     * @param userAuthority 用户权限
     * @return 按主题动态分组后的list
     */
    List<SimpleSubjectTableInfo> getAuthSubjectTableInfo(UserAuthority userAuthority);

    /**
     * 获取指定主题下，表的字段列表,自定义字段为数据列中所有可能的取值
     *
     * @param subjectId 主题id
     * @param tableId   表id
     */
    TableSchemaBean loadTableSchemaBean(String subjectId, String tableId, UserAuthority userAuthority);

    /**
     * Builds the report pool for one subject from the given table ids and model ids (the model ids
     * count only in the DC environment), for the given widget id, which may be null.
     */
    FineReportPool getReportPool(String subjectId, UserAuthority userAuthority, List<String> tableIds, List<String> modelIds, String widgetId);

    /**
     * 根据用户权限过滤掉无权限的主题
     */
    List<String> filterSubjectByAuth(List<String> subjectIds, UserAuthority userAuthority);

    /**
     * 主题列表搜索
     */
    SearchResultBean searchSubject(SearchRequestBean searchInfo, UserAuthority userAuthority) throws Exception;

    /**
     * 获取主题信息schema和对应的报告池
     */
    List<SubjectDataBean> getPlainSubjectSchemaAndReportPool(List<String> subjectIds, UserAuthority userAuthority);

    /**
     * Returns one page of preview data for a field of a subject table. currentPage picks the page
     * and pageSize sets its length.
     */
    TablePagePreviewInfoResponseBean getSubjectTablePreviewData(String subjectId, String tableId, String fieldId, int currentPage, int pageSize, UserAuthority userAuthority);


}
