package com.solberix.plugin.dora.agent.service.datacenter;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.dora.agent.bean.datacenter.BIEntryBean;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * 统一资源服务接口
 * 负责获取 BI 报表入口树和校验分析主题
 */
public interface DoraResourceService {

    /**
     * 获取 BI 报表入口树
     *
     * @param request HTTP 请求
     * @return 报表入口树节点列表
     * @throws Exception 获取过程中的异常
     */
    List<BIEntryBean> getBIReportEntryTree(HttpServletRequest request) throws Exception;

    /**
     * 校验空主题域
     *
     * @param subjectIds 待校验的主题域ID列表
     * @param userAuthority       用户信息
     * @return 空主题域ID列表
     */
    List<String> checkEmptySubjects(List<String> subjectIds, UserAuthority userAuthority);
}
