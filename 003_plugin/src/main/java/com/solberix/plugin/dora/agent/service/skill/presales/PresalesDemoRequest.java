/*
 * Parses loosely typed tool arguments into a presales demo request and validates it for each
 * stage. `from` reads fields through lenient converters: `text` trims, `stringList` splits
 * delimited text, `ruleList` turns rule objects into labelled lines, and alias keys are tried in
 * order. The validate methods throw IllegalArgumentException with localised messages.
 */
package com.solberix.plugin.dora.agent.service.skill.presales;

import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PresalesDemoRequest {
	String agentId;
	String customerName;
	String industry;
	String businessScenario;
	String demoGoal;
	String agentName;
	String welcomeMessage;
	String systemPrompt;
	String llmConfigId;
	String fileName;
	String visibility;
	/**
	 * Both publish channels default to true and change only when the argument is present.
	 */
	boolean publishToWorkspace = true;
	boolean publishToStandaloneUrl = true;
	List<String> visibleUsers = new ArrayList<String>();
	List<String> visibleUserIds = new ArrayList<String>();
	List<String> targetUsers = new ArrayList<String>();
	List<String> selectedSkills = new ArrayList<String>();
	List<String> knowledgeRules = new ArrayList<String>();
	List<String> columns = new ArrayList<String>();
	List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
	List<String> datasourceIds = new ArrayList<String>();
	List<String> knowledgeSpaceIds = new ArrayList<String>();
	PresalesDataBlueprint dataBlueprint = new PresalesDataBlueprint();

	/**
	 * arguments must be non-null because it is dereferenced at once. Absent keys yield null
	 * strings and empty lists.
	 */
	public static PresalesDemoRequest from(Map<String, Object> arguments, Locale locale) {
		PresalesDemoRequest request = new PresalesDemoRequest();
		request.agentId = text(arguments.get("agentId"));
		request.customerName = text(arguments.get("customerName"));
		request.industry = text(arguments.get("industry"));
		request.businessScenario = text(arguments.get("businessScenario"));
		request.demoGoal = text(arguments.get("demoGoal"));
		request.agentName = text(arguments.get("agentName"));
		request.welcomeMessage = text(arguments.get("welcomeMessage"));
		request.systemPrompt = text(arguments.get("systemPrompt"));
		request.llmConfigId = text(arguments.get("llmConfigId"));
		// Aliases are tried in order and blank values are skipped, so visibility " " with
		// reachability "public" yields "public".
		request.visibility = text(first(arguments, "visibility", "reachability", "reachabilityBaseMode", "visibleScope"));
		request.publishToWorkspace = bool(arguments.get("publishToWorkspace"), true);
		request.publishToStandaloneUrl = bool(arguments.get("publishToStandaloneUrl"), true);
		request.visibleUsers = stringList(first(arguments, "visibleUsers", "visibleUserNames", "visibleUserIds", "reachabilityUsers"));
		request.targetUsers = stringList(arguments.get("targetUsers"));
		request.selectedSkills = stringList(arguments.get("selectedSkills"));
		request.knowledgeRules = ruleList(arguments.get("knowledgeRules"), locale);
		request.datasourceIds = stringList(arguments.get("datasourceIds"));
		request.knowledgeSpaceIds = stringList(arguments.get("knowledgeSpaceIds"));
		Map<String, Object> sampleData = objectMap(arguments.get("sampleData"));
		// With sampleData, the blueprint comes from the first map among sampleData.dataBlueprint,
		// sampleData.blueprint and the top-level dataBlueprint. fileName, columns and rows are
		// read only from sampleData.
		if (sampleData != null) {
			request.fileName = text(sampleData.get("fileName"));
			request.columns = stringList(sampleData.get("columns"));
			request.rows = rowList(sampleData.get("rows"));
			request.dataBlueprint = PresalesDataBlueprint.from(firstMap(sampleData.get("dataBlueprint"), sampleData.get("blueprint"), arguments.get("dataBlueprint")));
		} else {
			// Without sampleData, fileName stays null, columns and rows stay empty, and a non-map
			// dataBlueprint gives a default blueprint.
			request.dataBlueprint = PresalesDataBlueprint.from(objectMap(arguments.get("dataBlueprint")));
		}
		return request;
	}

	/**
	 * The checks run in order, so the first blank among customer name, industry and business
	 * scenario decides the message.
	 */
	public void validateBase(Locale locale) {
		if (StringUtils.isBlank(customerName)) {
			throw new IllegalArgumentException(PresalesDemoAgentService.text(locale, "Error_Customer_Name_Required"));
		}
		if (StringUtils.isBlank(industry)) {
			throw new IllegalArgumentException(PresalesDemoAgentService.text(locale, "Error_Industry_Required"));
		}
		if (StringUtils.isBlank(businessScenario)) {
			throw new IllegalArgumentException(PresalesDemoAgentService.text(locale, "Error_Business_Scenario_Required"));
		}
	}

	/**
	 * Creating an agent needs the base fields plus at least one datasource id and one knowledge
	 * space id.
	 */
	public void validateAgent(Locale locale) {
		validateBase(locale);
		if (datasourceIds.isEmpty()) {
			throw new IllegalArgumentException(PresalesDemoAgentService.text(locale, "Error_Datasource_Ids_Required"));
		}
		if (knowledgeSpaceIds.isEmpty()) {
			throw new IllegalArgumentException(PresalesDemoAgentService.text(locale, "Error_Knowledge_Space_Ids_Required"));
		}
	}

	/**
	 * Publishing checks only agentId and the channel flags, not the base fields. It fails when
	 * both flags are false.
	 */
	public void validatePublish(Locale locale) {
		if (StringUtils.isBlank(agentId)) {
			throw new IllegalArgumentException(PresalesDemoAgentService.text(locale, "Error_Agent_Id_Required"));
		}
		if (!publishToWorkspace && !publishToStandaloneUrl) {
			throw new IllegalArgumentException(PresalesDemoAgentService.text(locale, "Error_At_Least_One_Publish_Channel_Required"));
		}
	}

	private static Map<String, Object> firstMap(Object... values) {
		for (Object value : values) {
			Map<String, Object> map = objectMap(value);
			if (map != null) {
				return map;
			}
		}
		return null;
	}

	/**
	 * Any non-null value is stringified and trimmed, so 42 becomes "42". Null stays null rather
	 * than becoming empty.
	 */
	static String text(Object value) {
		return value == null ? null : String.valueOf(value).trim();
	}

	/**
	 * Unlike the blueprint's `first`, this skips present keys whose value is null or blank after
	 * trimming.
	 */
	private static Object first(Map<String, Object> map, String... keys) {
		for (String key : keys) {
			Object value = map.get(key);
			if (value != null && StringUtils.isNotBlank(text(value))) {
				return value;
			}
		}
		return null;
	}

	private static boolean bool(Object value, boolean defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		// Other values parse case-insensitively, so "TRUE" is true while "yes" or 1 is false.
		return Boolean.parseBoolean(String.valueOf(value));
	}

	static List<String> stringList(Object value) {
		List<String> result = new ArrayList<String>();
		// A list keeps each trimmed, non-blank element without splitting it further, and
		// duplicates are kept.
		if (value instanceof List) {
			for (Object item : (List<?>) value) {
				String text = text(item);
				if (StringUtils.isNotBlank(text)) {
					result.add(text);
				}
			}
			return result;
		}
		String text = text(value);
		if (StringUtils.isBlank(text)) {
			return result;
		}
		// Scalar text splits on ASCII or full-width commas and semicolons, the ideographic
		// enumeration comma, and newlines, so "a, b；c" gives a, b and c.
		for (String item : text.split("[,;，；、\\n]")) {
			if (StringUtils.isNotBlank(item)) {
				result.add(item.trim());
			}
		}
		return result;
	}

	/**
	 * A list yields one rule per non-blank element, and any other value yields at most one rule.
	 */
	private static List<String> ruleList(Object value, Locale locale) {
		List<String> result = new ArrayList<String>();
		if (value instanceof List) {
			for (Object item : (List<?>) value) {
				String rule = ruleText(item, locale);
				if (StringUtils.isNotBlank(rule)) {
					result.add(rule);
				}
			}
			return result;
		}
		String rule = ruleText(value, locale);
		if (StringUtils.isNotBlank(rule)) {
			result.add(rule);
		}
		return result;
	}

	private static String ruleText(Object value, Locale locale) {
		// A map becomes one line per non-blank field, in the order title, question, answer,
		// content, instruction, each written as localised label, colon and value. A map with none
		// of these falls back to its own string form.
		if (value instanceof Map) {
			Map<String, Object> map = objectMap(value);
			List<String> parts = new ArrayList<String>();
			appendRulePart(parts, PresalesDemoAgentService.text(locale, "Rule_Field_Title"), first(map, "title", "ruleName", "name", "ruleTitle"));
			appendRulePart(parts, PresalesDemoAgentService.text(locale, "Rule_Field_Question"), map.get("question"));
			appendRulePart(parts, PresalesDemoAgentService.text(locale, "Rule_Field_Answer"), map.get("answer"));
			appendRulePart(parts, PresalesDemoAgentService.text(locale, "Rule_Field_Content"), first(map, "content", "ruleContent", "description", "detail"));
			appendRulePart(parts, PresalesDemoAgentService.text(locale, "Rule_Field_Instruction"), first(map, "instruction", "rule", "guideline"));
			if (!parts.isEmpty()) {
				return join(parts, "\n");
			}
		}
		return text(value);
	}

	private static void appendRulePart(List<String> parts, String label, Object value) {
		String text = text(value);
		if (StringUtils.isNotBlank(text)) {
			parts.add(label + ": " + text);
		}
	}

	/**
	 * Only list input is read. Non-map and empty-map items are dropped, and kept maps are added as
	 * the same objects.
	 */
	private static List<Map<String, Object>> rowList(Object value) {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		if (!(value instanceof List)) {
			return result;
		}
		for (Object item : (List<?>) value) {
			Map<String, Object> map = objectMap(item);
			if (map != null && !map.isEmpty()) {
				result.add(map);
			}
		}
		return result;
	}

	static Map<String, Object> objectMap(Object value) {
		if (value instanceof Map) {
			// Any Map is returned as the same object. Anything else, including null, gives null.
			return (Map<String, Object>) value;
		}
		return null;
	}

	/**
	 * The separator goes only between elements, so an empty list gives "" and a single element
	 * gives itself.
	 */
	private static String join(List<String> values, String separator) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < values.size(); i++) {
			if (i > 0) {
				builder.append(separator);
			}
			builder.append(values.get(i));
		}
		return builder.toString();
	}
}
