/*
 * Exposes three lookups loaded ahead for a dashboard session: authority nodes keyed by string,
 * published BI template info keyed by string, and the set of entry ids the user is authorized for.
 */
package com.solberix.plugin.chat.dashboard.session;

import com.solberix.plugin.chat.dashboard.bean.BIPublishInfoBean;
import com.fr.decision.authority.data.Authority;

import java.util.Map;
import java.util.Set;

public interface DashboardPreloadData {
    /**
     * 获取权限节点
     *
     * @return 权限节点
     */
    Map<String, Authority> getAuthorityNodesMap();

    /**
     * 获取已发布的bi模板信息
     *
     * @return 已发布的bi模板
     */
    Map<String, BIPublishInfoBean> getPublishBIInfoMap();

    /**
     * 获取用户权限模板id集合
     *
     * @return 权限模板id集合
     */
    Set<String> getAuthorizedEntryIds();
}
