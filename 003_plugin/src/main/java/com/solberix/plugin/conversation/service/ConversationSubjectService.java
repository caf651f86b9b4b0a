package com.solberix.plugin.conversation.service;

import com.solberix.burger.api.bean.configuration.table.field.BusinessFieldBean;
import com.solberix.burger.api.request.configuration.search.SearchRequestBean;
import com.solberix.burger.api.response.configuration.search.SearchResultBean;
import com.solberix.burger.api.response.configuration.subject.SimpleSubjectBean;
import com.solberix.burger.api.response.configuration.subject.SubjectItemResponseBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.dashboard.api.bean.report.FineReportPool;
import com.solberix.plugin.ai.base.schema.SubjectDataBean;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.SubjectTableBean;
import com.solberix.plugin.ai.base.schema.TableSchemaBean;
import com.solberix.plugin.conversation.api.bean.SimpleSubjectTableInfo;

import java.util.List;

/**
 * 对话主体服务
 */
public interface ConversationSubjectService {

    /**
     * 根据业务包id获取业务包信息
     *
     * @param subjectId 主体ID
     * @return 主体信息
     */
    SubjectItemResponseBean getSubjectItem(String subjectId, UserAuthority userAuthority);

    /**
     * 根据业务包id获取业务包信息
     *
     * @param subjectIds 主体ID
     * @return 主体信息
     */
    List<SimpleSubjectBean> getSubjectInfoByIds(List<String> subjectIds, UserAuthority userAuthority);

    /**
     * 获取对话主体的业务表字段
     *
     * @param publishedTableId 发布表ID
     * @param subjectId        主体ID
     * @param userAuthority
     */
    List<BusinessFieldBean> getAITableFields(String publishedTableId, String subjectId, UserAuthority userAuthority);

    /**
     * Batch form of getAITableFields. It takes several published table ids but one subjectId,
     * shared by all of them. It returns a nested list rather than a map, so tying an inner list to
     * its table id depends on position.
     */
    List<List<BusinessFieldBean>> getAITableFields(List<String> publishedTableIds, String subjectId, UserAuthority userAuthority);

    /**
     * 获取对话主题表的业务字段
     *
     * @param subjectId      主体ID
     * @param subjectTableId 主题表ID
     * @return 对话主题表的业务字段集合
     */
    List<BusinessFieldBean> loadSubjectTableBusinessFields(String subjectId, String subjectTableId, UserAuthority userAuthority);

    /**
     * 获取业务包的AI表结构
     *
     * @param subjectId
     */
    SubjectSchemaBean loadAllSubjectSchemaBean(String subjectId, UserAuthority userAuthority);

    /**
     * Overload of loadAllSubjectSchemaBean with an explicit loadDimensionEnum flag, which chooses
     * whether dimension enum values are loaded into the schema. The two-argument form leaves this
     * choice to the implementation. Pick this overload when the caller needs to fix it, for
     * example to keep enum values out of the schema.
     */
    SubjectSchemaBean loadAllSubjectSchemaBean(String subjectId, UserAuthority userAuthority, boolean loadDimensionEnum);

    /**
     * 获取业务包的AI表结构， 不包括关联字段
     *
     * @param subjectId
     */
    SubjectSchemaBean loadPlainSubjectSchemaBean(String subjectId, UserAuthority userAuthority);

    /**
     * 获取业务包的所有AI表结构， 包括AI表结构后续不刷新
     *
     * @param subjectIdList
     * @param userAuthority
     */
    List<SubjectTableBean> getSubjectTableBeanList(List<String> subjectIdList, UserAuthority userAuthority);

    /**
     * 获取业务包的所有AI表结构， 包括AI表结构后续不刷新
     *
     * @param subjectTagId
     * @param userAuthority
     */
    List<SubjectTableBean> getSubjectTableBeanListByTagId(String subjectTagId, UserAuthority userAuthority);

    /**
     * 获取所有AI表字段信息 （用于知识管理场景）
     */
    List<SimpleSubjectTableInfo> getAuthSubjectTableInfo(UserAuthority userAuthority);

    /**
     * 获取对话主题表的Schema
     *
     * @param subjectId      主体ID
     * @param subjectTableId 主题表ID
     * @return 对话主题表Schema
     */
    TableSchemaBean loadTableSchemaBean(String subjectId, String subjectTableId, UserAuthority userAuthority);

    /**
     * 指标去重后的业务包数据查询池
     *
     * @param subjectId         主体ID
     * @param userAuthority     用户权限
     * @param tableIds          表ID
     * @param modelIds          业务模型ID（仅数据中心环境使用）
     * @param widgetId          组件ID
     */
    FineReportPool getReportPool(String subjectId, UserAuthority userAuthority, List<String> tableIds, List<String> modelIds, String widgetId);

    /**
     * 通过用户和权限过滤业务包
     *
     * @param subjectIds    包含业务包ID的列表（没有权限用户过滤点业务包ID）
     * @param userAuthority 用户权限信息
     * @return 包含最终业务包ID的列表
     */
    List<String> filterSubjectByAuth(List<String> subjectIds, UserAuthority userAuthority);

    /**
     * 搜索业务包
     *
     * @param searchInfo
     * @param userAuthority
     * @return SearchResultBean
     * @throws Exception
     */
    SearchResultBean searchSubject(SearchRequestBean searchInfo, UserAuthority userAuthority) throws Exception;

    /**
     * 1、获取业务包SCHEMA；
     * 2、获取业务包主体数据
     * 3、组装业务包SCHEMA与主体数据，返回给AI
     *
     * @param subjectIds
     * @param userAuthority
     */
    List<SubjectDataBean> getPlainSubjectSchemaAndReportPool(List<String> subjectIds, UserAuthority userAuthority);

}
