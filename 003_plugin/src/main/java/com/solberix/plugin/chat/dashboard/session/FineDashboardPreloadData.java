/*
 * Plain holder for the three preloaded dashboard lookups; it keeps the references it is given and
 * returns them unchanged from the getters. The fields are final, but the maps and the set are
 * neither copied nor wrapped. A caller that changes a returned collection therefore changes what
 * every other reader of this object sees. Null arguments come back as null.
 */
package com.solberix.plugin.chat.dashboard.session;

import com.solberix.plugin.chat.dashboard.bean.BIPublishInfoBean;
import com.fr.decision.authority.data.Authority;

import java.util.Map;
import java.util.Set;

public class FineDashboardPreloadData implements DashboardPreloadData {
    /**
     * 权限节点
     */
    private final Map<String, Authority> authorityNodesMap;
    /**
     * 发布后的BI模板
     */
    private final Map<String, BIPublishInfoBean> publishBIInfoMap;
    /**
     * 有权限的模板id集合
     */
    private final Set<String> authorizedEntryIds;

    /**
     * 仪表盘预加载数据
     *
     * @param authorityNodesMap 权限节点
     * @param publishBIInfoMap  发布的BI模板信息
     * @param authorizedEntryIds 权限模板id
     */
    public FineDashboardPreloadData(Map<String, Authority> authorityNodesMap, Map<String, BIPublishInfoBean> publishBIInfoMap, Set<String> authorizedEntryIds) {
        this.authorityNodesMap = authorityNodesMap;
        this.publishBIInfoMap = publishBIInfoMap;
        this.authorizedEntryIds = authorizedEntryIds;
    }

    @Override
    public Map<String, Authority> getAuthorityNodesMap() {
        return authorityNodesMap;
    }

    @Override
    public Map<String, BIPublishInfoBean> getPublishBIInfoMap() {
        return publishBIInfoMap;
    }

    @Override
    public Set<String> getAuthorizedEntryIds() {
        return authorizedEntryIds;
    }
}
