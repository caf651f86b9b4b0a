/*
 * Answers authority lookups by building ConversationAuthority objects from ids rather than reading
 * stored ones. getById wraps the given id, and find wraps each id that filterQueryCondition
 * extracts from the query's restrictions.
 */
package com.solberix.plugin.conversation.auth;

import com.fr.decision.authority.controller.BaseExternalAuthorityController;
import com.fr.decision.authority.session.controller.ControllerSession;
import com.fr.stable.StringUtils;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.data.SubQuery;
import com.fr.stable.query.restriction.Restriction;
import com.fr.stable.query.restriction.RestrictionType;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class FineConversationAuthorityController extends BaseExternalAuthorityController<ConversationAuthority> implements ConversationAuthorityController {
    public FineConversationAuthorityController(ControllerSession session) {
        super(session);
    }

    @Override
    public int getAuthorityEntityType() {
        // Same entity type as ConversationAuthorityOperatorProvider reports.
        return 280;
    }

    @Override
    public ConversationAuthority getById(String id) throws Exception {
        return new ConversationAuthority(id);
    }

    @Override
    public List<ConversationAuthority> find(QueryCondition queryCondition) throws Exception {

        // A null or invalid condition yields an empty list rather than every authority.
        Set<String> subjectIds = queryCondition != null && queryCondition.isRestrictionValid() ?
                this.filterQueryCondition(queryCondition) : null;
        List<ConversationAuthority> authoritys = new ArrayList<>();
        if (subjectIds != null) {
            subjectIds.forEach(subjectId -> authoritys.add(new ConversationAuthority(subjectId)));
        }
        return authoritys;
    }

    @Override
    protected SubQuery subQueryAllChildrenId(String authorityId) throws Exception {
        return super.subQueryAllChildrenId(authorityId);
    }

    /**
     * Reads only the direct child restrictions on column "id": IN values are collected in order
     * without duplicates, and an EQ narrows them, with the last EQ winning. With IN [a, b] and EQ
     * b the result is {b}; with IN [a] and EQ c it is empty; with EQ c alone it is {c}; with IN
     * [a, b] alone it is {a, b}. Restrictions on other columns or of other types are ignored.
     */
    public Set<String> filterQueryCondition(QueryCondition queryCondition) {
        Set<String> innerIdSet = new LinkedHashSet<>();
        String filterId = null;
        for (Restriction restriction : queryCondition.getRestriction().getChildRestrictions()) {
            if ("id".equals(restriction.getColumnName())) {
                if (restriction.getType() == RestrictionType.IN) {
                    for (Object o : restriction.getColumnValues()) {
                        innerIdSet.add(String.valueOf(o));
                    }
                }

                if (restriction.getType() == RestrictionType.EQ) {
                    filterId = String.valueOf((Object) restriction.getColumnValue());
                }
            }
        }

        if (StringUtils.isEmpty(filterId)) {
            return innerIdSet;
        } else {
            Set<String> filterIdList = new LinkedHashSet<>();
            if (innerIdSet.isEmpty() || innerIdSet.contains(filterId)) {
                filterIdList.add(filterId);
            }

            return filterIdList;
        }
    }

}
