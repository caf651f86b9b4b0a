/*
 * Groups the three parts used to learn dashboard metadata: a vectorizer that turns subject
 * resource metadata into vectors, a store for those vectors and a store for the metadata index.
 */
package com.solberix.plugin.chat.dashboard.api;

import com.solberix.plugin.chat.dashboard.api.learning.DashboardVectorizer;
import com.solberix.plugin.chat.dashboard.es.repo.ESMetaIndexDashboardRepository;
import com.solberix.plugin.chat.dashboard.es.repo.MetaVectorsDashboardRepository;

public interface DashboardLearningModule {

    DashboardVectorizer dashboardVectorizer();

    MetaVectorsDashboardRepository dashboardVectorsStorage();

    ESMetaIndexDashboardRepository dashboardMetaStorage();
}
