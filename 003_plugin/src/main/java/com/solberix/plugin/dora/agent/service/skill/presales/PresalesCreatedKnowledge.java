/*
 * Pairs the identifier of a created knowledge space with the identifiers of the rules added to it.
 */
package com.solberix.plugin.dora.agent.service.skill.presales;

import java.util.List;

public class PresalesCreatedKnowledge {
	final String spaceId;
	final List<String> ruleIds;

	PresalesCreatedKnowledge(String spaceId, List<String> ruleIds) {
		this.spaceId = spaceId;
		this.ruleIds = ruleIds;
	}
}
