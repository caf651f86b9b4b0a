/*
 * Turns a list of subject resource metadata entries into a list of vector results, taking the
 * whole batch in one call.
 */
package com.solberix.plugin.chat.dashboard.api.learning;

import com.solberix.plugin.chat.dashboard.api.learning.vector.DashboardVectorResult;
import com.solberix.plugin.chat.dashboard.meta.SubjectResourceMetaInfo;

import java.util.List;

public interface DashboardVectorizer {

    List<DashboardVectorResult> vectorize(List<SubjectResourceMetaInfo> subjectResourceMetaInfoList);
}
