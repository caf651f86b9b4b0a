/*
 * Decides whether two agent configurations differ for audit purposes by reducing each to a
 * normalized fingerprint of nested maps and lists and comparing those with Objects.equals. The
 * agent's own fields, its skills, its session experience settings and the separately supplied
 * scheduled push tasks are each converted by a dedicated builder. Every builder passes strings and
 * lists through the same normalizers, so null and empty values collapse to one form. Entries whose
 * every field is empty are dropped before comparison. Scheduled tasks are sorted by id, while
 * skills, channels, categories and plain lists keep their given order.
 */
package com.solberix.plugin.dora.agent.service.audit;

import com.alibaba.fastjson2.JSON;
import com.solberix.plugin.dora.agent.bean.AgentBean;
import com.solberix.plugin.dora.agent.bean.AgentQuestionCategoryConfig;
import com.solberix.plugin.dora.agent.bean.AgentSessionExperienceConfig;
import com.solberix.plugin.dora.agent.bean.PushChannel;
import com.solberix.plugin.dora.agent.bean.SkillBean;
import com.solberix.plugin.dora.agent.service.scheduled.dto.ScheduledPushTaskDTO;
import com.fr.stable.StringUtils;
import com.fr.third.org.apache.commons.collections4.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Agent 审计配置等价判断。
 */
public class AgentAuditConfigComparator {
    private AgentAuditConfigComparator() {
    }

    /**
     * Compares without scheduled push tasks: both sides get empty task lists, so only fields held
     * on the beans themselves can make them differ.
     */
    public static boolean isSameConfig(AgentBean before, AgentBean after) {
        return isSameConfig(before, after, Collections.emptyList(), Collections.emptyList());
    }

    /**
     * True when both fingerprints are equal. Two null beans give two null fingerprints and count
     * as the same, while a null bean against a non-null one always differs. The task lists are
     * separate arguments because the fingerprint reads tasks from these arguments, not from the
     * bean.
     */
    public static boolean isSameConfig(AgentBean before, AgentBean after, List<ScheduledPushTaskDTO> beforeTasks, List<ScheduledPushTaskDTO> afterTasks) {
        return Objects.equals(buildAgentAuditFingerprint(before, beforeTasks), buildAgentAuditFingerprint(after, afterTasks));
    }

    /**
     * Applies the audit list normalization to both lists, so null, [] and [null, ""] are all the
     * same, while ["a","b"] and ["b","a"] differ because order is kept.
     */
    public static boolean isSameStringList(List<String> before, List<String> after) {
        return Objects.equals(toAuditListValue(before), toAuditListValue(after));
    }

    /**
     * A null bean yields null rather than a map, so a missing agent stays distinct from one whose
     * fields are all empty. Map equality ignores key order; the LinkedHashMap only fixes iteration
     * order.
     */
    private static Map<String, Object> buildAgentAuditFingerprint(AgentBean bean, List<ScheduledPushTaskDTO> scheduledPushTasks) {
        if (bean == null) {
            return null;
        }
        Map<String, Object> fingerprint = new LinkedHashMap<>();
        fingerprint.put("name", toAuditStringValue(bean.getName()));
        fingerprint.put("description", toAuditStringValue(bean.getDescription()));
        fingerprint.put("avatar", toAuditStringValue(bean.getAvatar()));
        fingerprint.put("welcomeMessage", toAuditStringValue(bean.getWelcomeMessage()));
        fingerprint.put("llmConfigId", toAuditStringValue(bean.getLlmConfigId()));
        fingerprint.put("systemPrompt", toAuditStringValue(bean.getSystemPrompt()));
        fingerprint.put("datasourceIds", toAuditListValue(bean.getDatasourceIds()));
        fingerprint.put("knowledgeSpaceIds", toAuditListValue(bean.getKnowledgeSpaceIds()));
        // Skill order is kept, so reordering the same skills counts as a change.
        fingerprint.put("skillConfigs", buildSkillAuditFingerprints(bean.getSkillConfigs()));
        // Tasks come from the argument, not the bean, and the builder sorts them by id, so their
        // input order does not matter.
        fingerprint.put("scheduledPushTasks", buildScheduledPushTaskAuditFingerprints(scheduledPushTasks));
        // A missing session config stays null here, which differs from a present config whose
        // flags are null and whose categories are empty.
        fingerprint.put("sessionExperienceConfig", buildSessionExperienceAuditFingerprint(bean.getSessionExperienceConfig()));
        return fingerprint;
    }

    /**
     * A null or empty input gives [], so null and [] compare equal. Entries judged empty by
     * isEmptySkillConfig are skipped, so a list holding only such entries also equals [].
     */
    private static List<Map<String, Object>> buildSkillAuditFingerprints(List<SkillBean> skills) {
        if (CollectionUtils.isEmpty(skills)) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> fingerprints = new ArrayList<>();
        for (SkillBean skill : skills) {
            if (isEmptySkillConfig(skill)) {
                continue;
            }
            fingerprints.add(buildSkillAuditFingerprint(skill));
        }
        return fingerprints;
    }

    private static Map<String, Object> buildSkillAuditFingerprint(SkillBean skill) {
        if (skill == null) {
            return null;
        }
        Map<String, Object> fingerprint = new LinkedHashMap<>();
        fingerprint.put("id", toAuditStringValue(skill.getId()));
        // Round-trips the custom config through fastjson2, so it is compared by its serialized
        // JSON content rather than by the class's own equals.
        fingerprint.put("skillCustomConfig", toAuditJsonValue(skill.getSkillCustomConfig()));
        // Status is kept as-is with no normalization, so null and any other value differ.
        fingerprint.put("skillStatus", skill.getSkillStatus());
        fingerprint.put("datasourceIds", toAuditListValue(skill.getDatasourceIds()));
        fingerprint.put("knowledgeSpaceIds", toAuditListValue(skill.getKnowledgeSpaceIds()));
        return fingerprint;
    }

    /**
     * A skill counts as empty only when every field the fingerprint uses is empty after
     * normalization. The list checks reuse toAuditListValue, so a list of nulls or empty strings
     * counts as empty.
     */
    private static boolean isEmptySkillConfig(SkillBean skill) {
        return skill == null
                || (StringUtils.isEmpty(skill.getId())
                && skill.getSkillCustomConfig() == null
                && skill.getSkillStatus() == null
                && CollectionUtils.isEmpty(toAuditListValue(skill.getDatasourceIds()))
                && CollectionUtils.isEmpty(toAuditListValue(skill.getKnowledgeSpaceIds())));
    }

    private static Map<String, Object> buildSessionExperienceAuditFingerprint(AgentSessionExperienceConfig config) {
        if (config == null) {
            return null;
        }
        Map<String, Object> fingerprint = new LinkedHashMap<>();
        // The Boolean flags are compared raw, so null and false are different values.
        fingerprint.put("multiTurnEnabled", config.getMultiTurnEnabled());
        fingerprint.put("firstRoundRecommendationEnabled", config.getFirstRoundRecommendationEnabled());
        fingerprint.put("categories", buildQuestionCategoryAuditFingerprints(config.getCategories()));
        return fingerprint;
    }

    /**
     * Same shape as the skill builder: null or empty input gives [], empty categories are skipped
     * and the rest keep their order.
     */
    private static List<Map<String, Object>> buildQuestionCategoryAuditFingerprints(List<AgentQuestionCategoryConfig> categories) {
        if (CollectionUtils.isEmpty(categories)) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> fingerprints = new ArrayList<>();
        for (AgentQuestionCategoryConfig category : categories) {
            if (isEmptyQuestionCategory(category)) {
                continue;
            }
            fingerprints.add(buildQuestionCategoryAuditFingerprint(category));
        }
        return fingerprints;
    }

    private static Map<String, Object> buildQuestionCategoryAuditFingerprint(AgentQuestionCategoryConfig category) {
        if (category == null) {
            return null;
        }
        Map<String, Object> fingerprint = new LinkedHashMap<>();
        fingerprint.put("id", toAuditStringValue(category.getId()));
        fingerprint.put("name", toAuditStringValue(category.getName()));
        fingerprint.put("questions", toAuditListValue(category.getQuestions()));
        return fingerprint;
    }

    /**
     * A category is empty when its id and name are empty and its question list has no non-empty
     * entries.
     */
    private static boolean isEmptyQuestionCategory(AgentQuestionCategoryConfig category) {
        return category == null
                || (StringUtils.isEmpty(category.getId())
                && StringUtils.isEmpty(category.getName())
                && CollectionUtils.isEmpty(toAuditListValue(category.getQuestions())));
    }

    private static List<Map<String, Object>> buildScheduledPushTaskAuditFingerprints(List<ScheduledPushTaskDTO> tasks) {
        if (CollectionUtils.isEmpty(tasks)) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> fingerprints = new ArrayList<>();
        for (ScheduledPushTaskDTO task : tasks) {
            if (isEmptyScheduledPushTask(task)) {
                continue;
            }
            fingerprints.add(buildScheduledPushTaskAuditFingerprint(task));
        }
        // Sorting by id makes task order in the input irrelevant. A null id sorts as "" and comes
        // first, and tasks with equal ids keep their relative order because List.sort is stable.
        // Ids compare as strings, so "10" sorts before "9".
        fingerprints.sort((left, right) -> toAuditSortValue(left.get("id")).compareTo(toAuditSortValue(right.get("id"))));
        return fingerprints;
    }

    private static Map<String, Object> buildScheduledPushTaskAuditFingerprint(ScheduledPushTaskDTO task) {
        if (task == null) {
            return null;
        }
        Map<String, Object> fingerprint = new LinkedHashMap<>();
        fingerprint.put("id", toAuditStringValue(task.getId()));
        fingerprint.put("taskName", toAuditStringValue(task.getTaskName()));
        fingerprint.put("taskPrompt", toAuditStringValue(task.getTaskPrompt()));
        fingerprint.put("taskType", task.getTaskType());
        fingerprint.put("pushFrequency", task.getPushFrequency());
        fingerprint.put("cronExpression", toAuditStringValue(task.getCronExpression()));
        fingerprint.put("intervalValue", task.getIntervalValue());
        fingerprint.put("intervalUnit", task.getIntervalUnit());
        fingerprint.put("status", task.getStatus());
        fingerprint.put("channels", buildPushChannelAuditFingerprints(task.getChannels()));
        // User ids are resolved and then normalized. A task described by userIds and one described
        // by users compare equal when they yield the same ids in the same order.
        fingerprint.put("userIds", toAuditListValue(resolveScheduledPushTaskUserIds(task)));
        return fingerprint;
    }

    /**
     * Every fingerprinted field must be empty. Channels and user ids are judged after the same
     * filtering the fingerprint applies, so a task whose only content is empty channels or empty
     * user ids is still treated as empty and dropped.
     */
    private static boolean isEmptyScheduledPushTask(ScheduledPushTaskDTO task) {
        return task == null
                || (StringUtils.isEmpty(task.getId())
                && StringUtils.isEmpty(task.getTaskName())
                && StringUtils.isEmpty(task.getTaskPrompt())
                && task.getTaskType() == null
                && task.getPushFrequency() == null
                && StringUtils.isEmpty(task.getCronExpression())
                && task.getIntervalValue() == null
                && task.getIntervalUnit() == null
                && task.getStatus() == null
                && CollectionUtils.isEmpty(buildPushChannelAuditFingerprints(task.getChannels()))
                && CollectionUtils.isEmpty(toAuditListValue(resolveScheduledPushTaskUserIds(task))));
    }

    /**
     * Channels keep their order. Null or empty channel lists, and channels with neither a type nor
     * a binding id, all reduce to [].
     */
    private static List<Map<String, Object>> buildPushChannelAuditFingerprints(List<PushChannel> channels) {
        if (CollectionUtils.isEmpty(channels)) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> fingerprints = new ArrayList<>();
        for (PushChannel channel : channels) {
            if (isEmptyPushChannel(channel)) {
                continue;
            }
            fingerprints.add(buildPushChannelAuditFingerprint(channel));
        }
        return fingerprints;
    }

    private static Map<String, Object> buildPushChannelAuditFingerprint(PushChannel channel) {
        if (channel == null) {
            return null;
        }
        Map<String, Object> fingerprint = new LinkedHashMap<>();
        fingerprint.put("type", channel.getType());
        fingerprint.put("bindingId", toAuditStringValue(channel.getBindingId()));
        return fingerprint;
    }

    /**
     * A channel is empty only if it has no type and an empty binding id; either one alone keeps
     * it.
     */
    private static boolean isEmptyPushChannel(PushChannel channel) {
        return channel == null || (channel.getType() == null && StringUtils.isEmpty(channel.getBindingId()));
    }

    /**
     * An explicit userIds list wins whenever it is non-null, even if empty: with userIds = [] and
     * users = [u1], the result is []. Only when userIds is null are ids read from users, skipping
     * null users and users whose id is empty.
     */
    private static List<String> resolveScheduledPushTaskUserIds(ScheduledPushTaskDTO task) {
        if (task.getUserIds() != null) {
            return task.getUserIds();
        }
        if (CollectionUtils.isEmpty(task.getUsers())) {
            return Collections.emptyList();
        }
        List<String> userIds = new ArrayList<>();
        task.getUsers().stream()
                .filter(Objects::nonNull)
                .map(user -> toAuditStringValue(user.getUserId()))
                .filter(Objects::nonNull)
                .forEach(userIds::add);
        return userIds;
    }

    /**
     * Maps null to "" so the id comparator never calls compareTo on null.
     */
    private static String toAuditSortValue(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Central string normalization: values that StringUtils.isEmpty reports as empty become null,
     * so null and the empty string fingerprint the same.
     */
    private static String toAuditStringValue(String value) {
        return StringUtils.isEmpty(value) ? null : value;
    }

    /**
     * Drops null items and empty strings while keeping order and duplicates; items of other types
     * are added unchanged. Example: [null, "", "a", "a"] becomes ["a", "a"].
     */
    private static List<?> toAuditListValue(List<?> value) {
        if (CollectionUtils.isEmpty(value)) {
            return Collections.emptyList();
        }
        List<Object> normalized = new ArrayList<>();
        for (Object item : value) {
            if (item == null) {
                continue;
            }
            if (item instanceof String) {
                String normalizedString = toAuditStringValue((String) item);
                if (normalizedString != null) {
                    normalized.add(normalizedString);
                }
            } else {
                normalized.add(item);
            }
        }
        // Returns the shared empty list when nothing survived, so every all-empty input normalizes
        // to one value.
        return CollectionUtils.isEmpty(normalized) ? Collections.emptyList() : normalized;
    }

    private static Object toAuditJsonValue(Object value) {
        return value == null ? null : JSON.parse(JSON.toJSONString(value));
    }
}
