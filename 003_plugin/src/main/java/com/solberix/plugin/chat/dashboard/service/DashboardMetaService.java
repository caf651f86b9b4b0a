/*
 * Declares lookup of the subject resource meta info list belonging to one entry id.
 */
package com.solberix.plugin.chat.dashboard.service;

import com.solberix.plugin.chat.dashboard.meta.SubjectResourceMetaInfo;

import java.util.List;

public interface DashboardMetaService {
    List<SubjectResourceMetaInfo> getMetaInfoListByEntryId(String entryId);
}
