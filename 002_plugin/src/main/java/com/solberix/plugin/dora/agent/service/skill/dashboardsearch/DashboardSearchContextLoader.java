/*
 * Fills a dashboard search context with data for the current user. This covers the public
 * dashboard entries the data center returns, their entry nodes and publish info, the ids that pass
 * an authority filter, and a profile built from the user name. Nothing is set when the skill
 * context, agent context or user authority is missing.
 */
package com.solberix.plugin.dora.agent.service.skill.dashboardsearch;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.chat.dashboard.bean.BIPublishInfoBean;
import com.solberix.plugin.chat.dashboard.bi.helper.PublishInfoHelper;
import com.solberix.plugin.chat.dashboard.session.DashboardPreloadData;
import com.solberix.plugin.chat.dashboard.session.FineDashboardPreloadData;
import com.solberix.plugin.chat.dashboard.session.FineSearchingUserProfile;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.bean.datacenter.DataCenterNodeBean;
import com.solberix.plugin.dora.agent.bean.enums.NodeType;
import com.solberix.plugin.dora.agent.core.session.SkillContext;
import com.solberix.plugin.dora.agent.service.datacenter.DataCenterService;
import com.solberix.plugin.dora.auth.enums.DoraResourceScope;
import com.fr.decision.authority.data.Authority;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

@AutoBind
public class DashboardSearchContextLoader {

    /**
     * The service is looked up from ConversationContext once, when the loader is constructed.
     */
    private final DataCenterService dataCenterService = ConversationContext.getBean(DataCenterService.class);

    public void load(DashboardSearchContext searchContext, SkillContext skillContext) {
        // When any input is missing, the method returns without touching searchContext.
        if (searchContext == null || skillContext == null
                || skillContext.getAgentContext() == null) {
            return;
        }
        UserAuthority userAuthority = skillContext.getAgentContext().getUserAuthority();
        if (userAuthority == null) {
            return;
        }
        // The preload data and the profile are set together, and only when the user authority
        // exists.
        searchContext.setPreloadData(buildPreloadData(userAuthority));
        searchContext.setUserProfile(new FineSearchingUserProfile(userAuthority.getUserName()));
    }

    private DashboardPreloadData buildPreloadData(UserAuthority userAuthority) {
        // Entry ids are collected into a set, so duplicate nodes collapse into one id.
        Set<String> publishBIEntryIds = dataCenterService
                .getByType(NodeType.DASHBOARD, userAuthority, DoraResourceScope.PUBLIC).stream()
                .map(DataCenterNodeBean::getEntryId).collect(Collectors.toSet());
        Map<String, Authority> entryNodesMap = PublishInfoHelper.getEntryNodeMap(publishBIEntryIds);
        Map<String, BIPublishInfoBean> publishSubjectInfos = PublishInfoHelper
                .getPublishSubjectInfos(entryNodesMap);
        // The authority filter runs on the same id set, while the node map and publish info cover
        // every public id.
        Set<String> authEntryIds = PublishInfoHelper.filterAuthEntryIds(publishBIEntryIds, userAuthority);
        return new FineDashboardPreloadData(entryNodesMap, publishSubjectInfos, authEntryIds);
    }
}
