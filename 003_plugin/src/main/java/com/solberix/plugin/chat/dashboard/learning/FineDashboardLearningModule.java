/*
 * Exposes the three dashboard learning components (vectorizer, vector storage and metadata index
 * storage) by looking each up in ConversationContext on every call. Nothing is held here, so
 * callers get whatever bean the context currently holds.
 */
package com.solberix.plugin.chat.dashboard.learning;

import com.solberix.plugin.chat.dashboard.api.DashboardLearningModule;
import com.solberix.plugin.chat.dashboard.api.learning.DashboardVectorizer;
import com.solberix.plugin.chat.dashboard.es.repo.ESMetaIndexDashboardRepository;
import com.solberix.plugin.chat.dashboard.es.repo.MetaVectorsDashboardRepository;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;

@AutoBind
public class FineDashboardLearningModule implements DashboardLearningModule {

	@Override
	public DashboardVectorizer dashboardVectorizer() {
		return ConversationContext.getBean(DashboardVectorizer.class);
	}

	@Override
	public MetaVectorsDashboardRepository dashboardVectorsStorage() {
		return ConversationContext.getBean(MetaVectorsDashboardRepository.class);
	}

	@Override
	public ESMetaIndexDashboardRepository dashboardMetaStorage() {
		return ConversationContext.getBean(ESMetaIndexDashboardRepository.class);
	}

}
