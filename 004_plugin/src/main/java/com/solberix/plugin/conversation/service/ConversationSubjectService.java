package com.solberix.plugin.conversation.service;

import com.solberix.burger.api.bean.configuration.table.field.BusinessFieldBean;
import com.solberix.burger.api.response.configuration.subject.SimpleSubjectBean;
import com.solberix.burger.api.response.configuration.subject.SubjectItemResponseBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.dashboard.api.bean.report.FineReportPool;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.subject.TableSchemaBean;

import java.util.List;

/**
 * 主题服务接口
 * 提供主题和主题数据相关的功能
 *
 */
public interface ConversationSubjectService {

    /**
     * 获取主题详细信息
     *
     * @param subjectId
     * @return
     */
    SubjectItemResponseBean getSubjectItem(String subjectId, UserAuthority userAuthority);

    /**
     * 获取主题基本信息
     *
     * @param subjectIds
     * @return
     */
    List<SimpleSubjectBean> getSubjectInfoByIds(List<String> subjectIds, UserAuthority userAuthority);

    /**
     * 获取最终的AI问数字段（只有在全限定名的时候会展示）
     *
     * @param publishedTableId
     * @param subjectId
     * @param userAuthority
     * @return
     */
    List<BusinessFieldBean> getAITableFields(String publishedTableId, String subjectId, UserAuthority userAuthority);

    /**
     * 获取最终的AI问数字段（只有在全限定名的时候会展示）
     *
     * @param publishedTableIds
     * @param subjectId
     * @param userAuthority
     * @return
     */
    List<List<BusinessFieldBean>> getAITableFields(List<String> publishedTableIds, String subjectId, UserAuthority userAuthority);

    /**
     * 初始化进来时全量加载数据集数据
     */
    SubjectSchemaBean loadAllSubjectSchemaBean(String subjectId, UserAuthority userAuthority);

    /**
     * Same as the two-argument overload, but the caller sets loadDimensionEnum explicitly. The
     * value the two-argument form uses is left to the implementation.
     */
    SubjectSchemaBean loadAllSubjectSchemaBean(String subjectId, UserAuthority userAuthority, boolean loadDimensionEnum);


    /**
     * 初始化进来时全量加载数据集数据
     */
    SubjectSchemaBean loadPlainSubjectSchemaBean(String subjectId, UserAuthority userAuthority);

    /**
     * Loads the schema of a single table. The table is looked up within the given subject, so both
     * ids must refer to the same subject, and access is checked against the passed UserAuthority.
     */
    TableSchemaBean loadTableSchemaBean(String subjectId, String tableId, UserAuthority userAuthority);

    /**
     * 获取主题对应的FineReportPool
     */
    FineReportPool getReportPool(String subjectId, UserAuthority userAuthority, List<String> tableIds, List<String> modelIds, String widgetId);
}
