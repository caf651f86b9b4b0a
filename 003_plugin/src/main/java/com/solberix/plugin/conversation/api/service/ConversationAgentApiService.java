package com.solberix.plugin.conversation.api.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.api.bean.KmsDoc;
import com.solberix.plugin.conversation.api.bean.SimpleReportInfo;
import com.solberix.plugin.conversation.api.bean.SimpleWidgetInfo;
import com.solberix.plugin.conversation.api.request.TableItemsRequest;
import com.solberix.plugin.conversation.bean.copilot.ChartDataBean;
import com.solberix.plugin.conversation.bean.copilot.ChartRowDataBean;
import com.fr.stable.web.Device;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * 提供给智能体的接口
 */
public interface ConversationAgentApiService {


    /**
     * 单个表型字段值过滤
     */
    ChartRowDataBean filterDataItemsByQuery(String subjectId, String tableId, String fieldName, String query, UserAuthority userAuthority);

    /**
     * 表型组件数据查询明细-筛选过滤
     */
    ChartRowDataBean filterTableDataItems(TableItemsRequest request, UserAuthority userAuthority);


    /**
     * 查询知识库
     */
    List<KmsDoc> queryKms(String query);

    /**
     * 获取AI对话创建的看板的组件数据
     */
    Map<String, ChartDataBean> getDashboardData(@Nullable String widgetName, Map<String, Object> conditions, UserAuthority userAuthority, String reportId);

    /**
     * 获取报表中的组件数据
     */
    Map<String, ChartRowDataBean> getWidgetData(String widgetId, UserAuthority userAuthority);

    /**
     * 返回用户有权限访问的看板、报表的信息
     */
    List<SimpleReportInfo> getAuthReportInfo(UserAuthority userAuthority, Device device);

    /**
     * 根据目录项名称获取用户有权限的组件信息列表
     */
    List<SimpleWidgetInfo> getAuthWidgetInfo(UserAuthority userAuthority, String entryName);
}
