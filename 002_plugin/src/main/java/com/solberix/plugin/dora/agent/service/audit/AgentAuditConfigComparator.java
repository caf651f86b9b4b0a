/*
 * Decides whether an agent's audited settings changed. It reduces each side to a normalized
 * fingerprint of nested maps and lists, then compares the two fingerprints with Objects.equals.
 * Normalization turns blank strings into null and strips null or blank entries from lists. It also
 * drops skills, question categories, push tasks and channels whose fields are all blank, and sorts
 * push tasks by id, so such differences do not count as a change. Scheduled push tasks are not
 * read from the agent bean; the caller passes them in for each side. No state is kept, and every
 * call builds fresh fingerprints.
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
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Static-only utility; the private constructor blocks instantiation.
 */
public class AgentAuditConfigComparator {

    private AgentAuditConfigComparator() {
    }

    /**
     * Both sides get an empty task list, so scheduled tasks can never cause a difference through
     * this overload.
     */
    public static boolean isSameConfig(AgentBean before, AgentBean after) {
        return isSameConfig(before, after, Collections.<ScheduledPushTaskDTO>emptyList(), Collections.<ScheduledPushTaskDTO>emptyList());
    }

    /**
     * Two null beans compare equal and exactly one null bean compares unequal, because a null bean
     * yields a null fingerprint. Otherwise every entry must match: maps compare by key and value
     * regardless of insertion order, while lists compare element by element in order.
     */
    public static boolean isSameConfig(AgentBean before, AgentBean after,
                                       List<ScheduledPushTaskDTO> beforeTasks,
                                       List<ScheduledPushTaskDTO> afterTasks) {
        return Objects.equals(
                buildAgentAuditFingerprint(before, beforeTasks),
                buildAgentAuditFingerprint(after, afterTasks));
    }

    /**
     * Null, empty and blank-only lists are treated as equal, and null or empty items are ignored,
     * but order still counts: ["a", "", null] matches ["a"], yet ["a", "b"] does not match ["b",
     * "a"].
     */
    public static boolean isSameStringList(List<String> before, List<String> after) {
        return Objects.equals(toAuditListValue(before), toAuditListValue(after));
    }

    /**
     * Skills and the datasource, knowledge space and tag id lists keep their stored order, so
     * reordering them counts as a change; only scheduled tasks are sorted.
     */
    private static Map<String, Object> buildAgentAuditFingerprint(AgentBean bean,
                                                                  List<ScheduledPushTaskDTO> scheduledPushTasks) {
        if (bean == null) {
            return null;
        }
        Map<String, Object> fingerprint = new LinkedHashMap<String, Object>();
        fingerprint.put("name", toAuditStringValue(bean.getName()));
        fingerprint.put("description", toAuditStringValue(bean.getDescription()));
        fingerprint.put("avatar", toAuditStringValue(bean.getAvatar()));
        fingerprint.put("welcomeMessage", toAuditStringValue(bean.getWelcomeMessage()));
        fingerprint.put("llmConfigId", toAuditStringValue(bean.getLlmConfigId()));
        fingerprint.put("systemPrompt", toAuditStringValue(bean.getSystemPrompt()));
        fingerprint.put("datasourceIds", toAuditListValue(bean.getDatasourceIds()));
        fingerprint.put("knowledgeSpaceIds", toAuditListValue(bean.getKnowledgeSpaceIds()));
        fingerprint.put("tagIds", toAuditListValue(bean.getTagIds()));
        fingerprint.put("skillConfigs", buildSkillAuditFingerprints(bean.getSkillConfigs()));
        fingerprint.put("scheduledPushTasks", buildScheduledPushTaskAuditFingerprints(scheduledPushTasks));
        // A null session config stays null in the fingerprint, so it differs from a present config
        // whose fields are all unset.
        fingerprint.put("sessionExperienceConfig", buildSessionExperienceAuditFingerprint(bean.getSessionExperienceConfig()));
        return fingerprint;
    }

    private static List<Map<String, Object>> buildSkillAuditFingerprints(List<SkillBean> skills) {
        // Null and empty skill lists both become an empty list and compare equal.
        if (CollectionUtils.isEmpty(skills)) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> fingerprints = new ArrayList<Map<String, Object>>();
        for (SkillBean skill : skills) {
            // Blank skills are filtered out, so a list holding only such entries fingerprints as
            // empty, the same as no skills at all.
            if (!isEmptySkillConfig(skill)) {
                fingerprints.add(buildSkillAuditFingerprint(skill));
            }
        }
        return fingerprints;
    }

    private static Map<String, Object> buildSkillAuditFingerprint(SkillBean skill) {
        if (skill == null) {
            return null;
        }
        Map<String, Object> fingerprint = new LinkedHashMap<String, Object>();
        fingerprint.put("id", toAuditStringValue(skill.getId()));
        // Custom config is compared through its JSON form rather than through its own equals.
        fingerprint.put("skillCustomConfig", toAuditJsonValue(skill.getSkillCustomConfig()));
        // Status is stored unchanged and compared with its own equals.
        fingerprint.put("skillStatus", skill.getSkillStatus());
        fingerprint.put("datasourceIds", toAuditListValue(skill.getDatasourceIds()));
        return fingerprint;
    }

    /**
     * A skill counts as empty only when every audited field is blank; a skill with just a status
     * set is kept.
     */
    private static boolean isEmptySkillConfig(SkillBean skill) {
        return skill == null
                || (StringUtils.isEmpty(skill.getId())
                && skill.getSkillCustomConfig() == null
                && skill.getSkillStatus() == null
                && CollectionUtils.isEmpty(toAuditListValue(skill.getDatasourceIds())));
    }

    private static Map<String, Object> buildSessionExperienceAuditFingerprint(AgentSessionExperienceConfig config) {
        if (config == null) {
            return null;
        }
        Map<String, Object> fingerprint = new LinkedHashMap<String, Object>();
        fingerprint.put("multiTurnEnabled", config.getMultiTurnEnabled());
        fingerprint.put("firstRoundRecommendationEnabled", config.getFirstRoundRecommendationEnabled());
        // Category order matters, and categories with no id, name or questions are dropped.
        fingerprint.put("categories", buildQuestionCategoryAuditFingerprints(config.getCategories()));
        return fingerprint;
    }

    private static List<Map<String, Object>> buildQuestionCategoryAuditFingerprints(List<AgentQuestionCategoryConfig> categories) {
        if (CollectionUtils.isEmpty(categories)) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> fingerprints = new ArrayList<Map<String, Object>>();
        for (AgentQuestionCategoryConfig category : categories) {
            if (!isEmptyQuestionCategory(category)) {
                fingerprints.add(buildQuestionCategoryAuditFingerprint(category));
            }
        }
        return fingerprints;
    }

    private static Map<String, Object> buildQuestionCategoryAuditFingerprint(AgentQuestionCategoryConfig category) {
        if (category == null) {
            return null;
        }
        Map<String, Object> fingerprint = new LinkedHashMap<String, Object>();
        fingerprint.put("id", toAuditStringValue(category.getId()));
        fingerprint.put("name", toAuditStringValue(category.getName()));
        fingerprint.put("questions", toAuditListValue(category.getQuestions()));
        return fingerprint;
    }

    /**
     * Questions are normalized before the emptiness check, so a category holding only blank
     * questions and no id or name is dropped.
     */
    private static boolean isEmptyQuestionCategory(AgentQuestionCategoryConfig category) {
        return category == null
                || (StringUtils.isEmpty(category.getId())
                && StringUtils.isEmpty(category.getName())
                && CollectionUtils.isEmpty(toAuditListValue(category.getQuestions())));
    }

    /**
     * The list is sorted by normalized id, so the order in which tasks arrive does not matter.
     * Tasks without an id sort first, and Collections.sort is stable, so tasks with equal ids keep
     * their input order.
     */
    private static List<Map<String, Object>> buildScheduledPushTaskAuditFingerprints(List<ScheduledPushTaskDTO> tasks) {
        if (CollectionUtils.isEmpty(tasks)) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> fingerprints = new ArrayList<Map<String, Object>>();
        for (ScheduledPushTaskDTO task : tasks) {
            if (!isEmptyScheduledPushTask(task)) {
                fingerprints.add(buildScheduledPushTaskAuditFingerprint(task));
            }
        }
        Collections.sort(fingerprints, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> left, Map<String, Object> right) {
                // Ids are already null when blank, and toAuditSortValue maps null to "", which
                // sorts before any non-empty id.
                return toAuditSortValue(left.get("id")).compareTo(toAuditSortValue(right.get("id")));
            }
        });
        return fingerprints;
    }

    private static Map<String, Object> buildScheduledPushTaskAuditFingerprint(ScheduledPushTaskDTO task) {
        if (task == null) {
            return null;
        }
        Map<String, Object> fingerprint = new LinkedHashMap<String, Object>();
        fingerprint.put("id", toAuditStringValue(task.getId()));
        fingerprint.put("taskName", toAuditStringValue(task.getTaskName()));
        fingerprint.put("taskPrompt", toAuditStringValue(task.getTaskPrompt()));
        fingerprint.put("taskType", task.getTaskType());
        fingerprint.put("pushFrequency", task.getPushFrequency());
        fingerprint.put("cronExpression", toAuditStringValue(task.getCronExpression()));
        fingerprint.put("intervalValue", task.getIntervalValue());
        fingerprint.put("intervalUnit", task.getIntervalUnit());
        fingerprint.put("status", task.getStatus());
        // Channel order matters; empty channels are dropped.
        fingerprint.put("channels", buildPushChannelAuditFingerprints(task.getChannels()));
        // User ids go through resolveScheduledPushTaskUserIds, so a task listing ids and a task
        // listing users compare equal when both name the same ids.
        fingerprint.put("userIds", toAuditListValue(resolveScheduledPushTaskUserIds(task)));
        return fingerprint;
    }

    /**
     * A task is empty only if every scalar field is blank, no non-empty channel remains, and no
     * user id resolves.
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

    private static List<Map<String, Object>> buildPushChannelAuditFingerprints(List<PushChannel> channels) {
        if (CollectionUtils.isEmpty(channels)) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> fingerprints = new ArrayList<Map<String, Object>>();
        for (PushChannel channel : channels) {
            if (!isEmptyPushChannel(channel)) {
                fingerprints.add(buildPushChannelAuditFingerprint(channel));
            }
        }
        return fingerprints;
    }

    private static Map<String, Object> buildPushChannelAuditFingerprint(PushChannel channel) {
        if (channel == null) {
            return null;
        }
        Map<String, Object> fingerprint = new LinkedHashMap<String, Object>();
        fingerprint.put("type", channel.getType());
        fingerprint.put("bindingId", toAuditStringValue(channel.getBindingId()));
        return fingerprint;
    }

    /**
     * A channel is empty only when its type is null and its binding id is blank.
     */
    private static boolean isEmptyPushChannel(PushChannel channel) {
        return channel == null
                || (channel.getType() == null && StringUtils.isEmpty(channel.getBindingId()));
    }

    /**
     * A non-null userIds list wins even when it is empty, so users are read only when userIds is
     * null. For example, userIds null and users [u("a"), null, u("")] gives ["a"].
     */
    private static List<String> resolveScheduledPushTaskUserIds(ScheduledPushTaskDTO task) {
        if (task.getUserIds() != null) {
            return task.getUserIds();
        }
        if (CollectionUtils.isEmpty(task.getUsers())) {
            return Collections.emptyList();
        }
        List<String> userIds = new ArrayList<String>();
        task.getUsers().stream()
                .filter(Objects::nonNull)
                .map(user -> toAuditStringValue(user.getUserId()))
                .filter(Objects::nonNull)
                .forEach(userIds::add);
        return userIds;
    }

    /**
     * Maps null to "", so missing ids sort before any non-empty id.
     */
    private static String toAuditSortValue(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Collapses "" and null into null so that the two compare equal.
     */
    private static String toAuditStringValue(String value) {
        return StringUtils.isEmpty(value) ? null : value;
    }

    /**
     * Only strings are blank-checked; other item types are kept unchanged and compared with their
     * own equals. Item order is preserved.
     */
    private static List<?> toAuditListValue(List<?> value) {
        if (CollectionUtils.isEmpty(value)) {
            return Collections.emptyList();
        }
        List<Object> normalized = new ArrayList<Object>();
        for (Object item : value) {
            if (item == null) {
                continue;
            }
            if (item instanceof String) {
                String normalizedString = toAuditStringValue((String) item);
                if (normalizedString != null) {
                    normalized.add(normalizedString);
                }
                continue;
            }
            normalized.add(item);
        }
        return CollectionUtils.isEmpty(normalized) ? Collections.emptyList() : normalized;
    }

    /**
     * Round-trips the value through a fastjson2 JSON string and parses it back, so two distinct
     * config objects with the same serialized fields produce equal parsed results.
     */
    private static Object toAuditJsonValue(Object value) {
        return value == null ? null : JSON.parse(JSON.toJSONString(value));
    }
}
