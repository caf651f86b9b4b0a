/*
 * Declares the presales demo workflow: create a dataset, a knowledge space and an agent from a
 * PresalesDemoRequest, then publish the agent. It also declares permission checks and one
 * result-map builder per step, and looks up localised messages by key.
 */
package com.solberix.plugin.dora.agent.service.skill.presales;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.dora.agent.bean.AgentBean;
import com.solberix.plugin.dora.i18n.DoraI18nUtils;

import java.util.Locale;
import java.util.Map;

public interface PresalesDemoAgentService {
	/**
	 * Prepended to every suffix passed to `text` to form the i18n key.
	 */
	String KEY_PREFIX = "Fine-Plugin-ChatBI_Dora_Presales_Demo_Agent_";
	int DEFAULT_SAMPLE_ROW_COUNT = 300;

	PresalesCreatedDatasource createDataset(PresalesDemoRequest request, UserAuthority userAuthority, Locale locale);

	PresalesCreatedKnowledge createKnowledge(PresalesDemoRequest request, Locale locale);

	AgentBean createAgent(PresalesDemoRequest request, UserAuthority userAuthority, Locale locale);

	AgentBean publishAgent(PresalesDemoRequest request, UserAuthority userAuthority, Locale locale);

	void requireUser(UserAuthority userAuthority, Locale locale);

	void requireDatasetPermission(UserAuthority userAuthority);

	void requireKnowledgePermission(UserAuthority userAuthority);

	void requireAgentCreatePermission(UserAuthority userAuthority);

	void requirePublishPermission(UserAuthority userAuthority, Locale locale);

	Map<String, Object> buildDatasetResult(PresalesCreatedDatasource datasource, PresalesDemoRequest request);

	Map<String, Object> buildKnowledgeResult(PresalesCreatedKnowledge knowledge, PresalesDemoRequest request);

	Map<String, Object> buildAgentResult(AgentBean agent, PresalesDemoRequest request);

	Map<String, Object> buildPublishResult(AgentBean agent, PresalesDemoRequest request);

	/**
	 * The suffix "Error_Industry_Required" becomes KEY_PREFIX plus that suffix, and args are
	 * filled into the resolved message.
	 */
	static String text(Locale locale, String suffix, Object... args) {
		return DoraI18nUtils.getText(locale, KEY_PREFIX + suffix, args);
	}
}
