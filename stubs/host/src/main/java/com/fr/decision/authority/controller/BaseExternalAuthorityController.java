package com.fr.decision.authority.controller;

import com.fr.decision.authority.base.constant.type.authority.AuthorityType;
import com.fr.decision.authority.session.controller.ControllerSession;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.data.SubQuery;
import java.util.List;

/**
 * Host stand-in: the BI platform's BaseExternalAuthorityController, with only the members the plug-in calls.
 */
public abstract class BaseExternalAuthorityController<T> {

    private final ControllerSession session;

    public BaseExternalAuthorityController(ControllerSession session) {
        this.session = session;
    }

    public abstract int getAuthorityEntityType();

    public abstract T getById(String id) throws Exception;

    public abstract List<T> find(QueryCondition queryCondition) throws Exception;

    /**
     * The host's sub query over an authority's children; this stand-in has none.
     */
    protected SubQuery subQueryAllChildrenId(String authorityId) throws Exception {
        return null;
    }

    /**
     * Whether the user holds the authority on the entity in the platform's authority records.
     * This stand-in keeps no such records, so none is held.
     */
    public boolean doesUserHaveAuthority(String userId, String entityId, AuthorityType authorityType) throws Exception {
        return false;
    }
}
