/*
 * Finds the temporary BI catalog context for the current chat session and user, and hands out
 * copies of its semantic schema. resolve returns such a copy or empty. reloadSessionSchema loads
 * the copy into ConversationAISchemaService for the session, but only when the context's session
 * schema is loaded. Both return early unless isBiCatalog holds and a user authority is given.
 */
package com.solberix.plugin.dora.agent.service.dataquery.tempsubject.bicatalog;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.conversation.constants.AIFunction;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.service.ConversationAISchemaService;
import com.solberix.plugin.dora.agent.bean.enums.DatasourceType;
import com.solberix.plugin.dora.agent.service.dataquery.DataQueryRuntimeContext;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.Optional;

@AutoBind
public class SolbeRixCatalogSemanticSchemaResolver {
	/**
	 * Both beans are fetched when the object is constructed, so ConversationContext must already
	 * provide them at that point.
	 */
	private final SolbeRixCatalogTempSubjectService tempSubjectService =
			ConversationContext.getBean(SolbeRixCatalogTempSubjectService.class);
	private final ConversationAISchemaService aiSchemaService =
			ConversationContext.getBean(ConversationAISchemaService.class);

	public Optional<SubjectSchemaBean> resolve(
			DataQueryRuntimeContext runtimeContext,
			UserAuthority userAuthority
	) {
		if (!isBiCatalog(runtimeContext) || userAuthority == null) {
			return Optional.empty();
		}
		// A missing session gives a null id, and findContext then returns empty.
		String sessionId = runtimeContext.getSession() == null
				? null
				: runtimeContext.getSession().getChatSessionId();
		String userId = userAuthority.getUserId();
		// copySemanticSchema throws IllegalStateException if the found context has no semantic
		// schema yet.
		return findContext(sessionId, userId, runtimeContext)
				.map(BiCatalogTempSubjectContext::copySemanticSchema);
	}

	public boolean reloadSessionSchema(
			DataQueryRuntimeContext runtimeContext,
			UserAuthority userAuthority
	) {
		// A false result means no schema was loaded into the session.
		if (!isBiCatalog(runtimeContext)
				|| userAuthority == null
				|| runtimeContext.getSession() == null) {
			return false;
		}
		Optional<BiCatalogTempSubjectContext> context = findContext(
				runtimeContext.getSession().getChatSessionId(),
				userAuthority.getUserId(),
				runtimeContext
		);
		// Contexts whose session schema is not loaded are left alone and reported as false.
		if (!context.isPresent() || !context.get().isSessionSchemaLoaded()) {
			return false;
		}
		aiSchemaService.loadSubjectSchema(
				context.get().copySemanticSchema(),
				userAuthority,
				runtimeContext.getSession().getChatSessionId(),
				AIFunction.CONVERSATION
		);
		return true;
	}

	/**
	 * True when the datasource type is BI_CATALOG_TABLE, or when either the runtime or AI subject
	 * id is a temp subject.
	 */
	public boolean isBiCatalog(DataQueryRuntimeContext runtimeContext) {
		if (runtimeContext == null) {
			return false;
		}
		if (runtimeContext.getDatasourceBean() != null
				&& runtimeContext.getDatasourceBean().getType() == DatasourceType.BI_CATALOG_TABLE) {
			return true;
		}
		return tempSubjectService.isTempSubject(runtimeContext.getRuntimeSubjectId())
				|| tempSubjectService.isTempSubject(runtimeContext.getAiSubjectId());
	}

	private Optional<BiCatalogTempSubjectContext> findContext(
			String sessionId,
			String userId,
			DataQueryRuntimeContext runtimeContext
	) {
		// Without both ids no lookup is attempted.
		if (StringUtils.isBlank(sessionId) || StringUtils.isBlank(userId)) {
			return Optional.empty();
		}
		// Lookup order is runtime subject id, then AI subject id, then datasource id; the first
		// hit wins.
		Optional<BiCatalogTempSubjectContext> context = tempSubjectService.findBiCatalogContext(
				sessionId,
				userId,
				runtimeContext.getRuntimeSubjectId()
		);
		if (!context.isPresent()) {
			context = tempSubjectService.findBiCatalogContext(sessionId, userId, runtimeContext.getAiSubjectId());
		}
		if (!context.isPresent()) {
			context = tempSubjectService.findBiCatalogContext(sessionId, userId, runtimeContext.getDatasourceId());
		}
		return context;
	}
}
