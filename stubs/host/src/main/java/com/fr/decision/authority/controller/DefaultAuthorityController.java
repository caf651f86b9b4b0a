package com.fr.decision.authority.controller;

import com.fr.decision.authority.base.constant.type.authority.EditAuthorityType;
import com.fr.decision.authority.base.constant.type.authority.ViewAuthorityType;
import com.fr.decision.authority.data.Authority;
import com.fr.stable.query.condition.QueryCondition;
import host.MemoryQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Host stand-in: the BI platform's DefaultAuthorityController, with only the members the plug-in calls.
 */
public class DefaultAuthorityController {
    private final Set<String> entryIds = ConcurrentHashMap.newKeySet();

    /**
     * The directory entries known here, by id. The stand-in platform's directory starts with the
     * sample data set's published dashboard (host.SampleDashboard).
     */
    private final Map<String, Authority> entries = new ConcurrentHashMap<>();

    {
        Authority sample = host.SampleDashboard.entry();
        entries.put(sample.getId(), sample);
    }

    public void remove(String entryId) {
        entryIds.remove(entryId);
        entries.remove(entryId);
    }

    public Authority getById(String id) {
        return id == null ? null : entries.get(id);
    }

    public List<Authority> find(QueryCondition condition) {
        return MemoryQuery.select(new ArrayList<>(entries.values()), condition, true);
    }

    public Authority findOne(QueryCondition condition) {
        List<Authority> found = find(condition);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Whether the user holds the given authority on the entry. The stand-in records no grants, so
     * it answers false.
     */
    public boolean doesUserHaveAuthority(String userId, String entryId, ViewAuthorityType authorityType) {
        return false;
    }

    public boolean doesUserHaveAuthority(String userId, String entryId, EditAuthorityType authorityType) {
        return false;
    }
}
