/*
 * Carries a scheduled push task between callers and its stored row: fromEntity turns the entity's
 * enum names back into constants and its JSON array strings back into lists, and toEntity does the
 * reverse with name() and JSON.toJSONString. The three safe accessors let callers walk the lists
 * without null checks. A null list is written as a null column but read back as an empty list, so
 * a round trip replaces null with an empty list.
 */
package com.solberix.plugin.dora.agent.bean;

import com.alibaba.fastjson2.JSON;
import com.solberix.plugin.dora.agent.bean.enums.IntervalUnit;
import com.solberix.plugin.dora.agent.bean.enums.PushFrequency;
import com.solberix.plugin.dora.agent.bean.enums.TaskStatus;
import com.solberix.plugin.dora.agent.bean.enums.TaskType;
import com.solberix.plugin.dora.agent.entity.ScheduledPushTaskEntity;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * A scheduled push task. The entity keeps the enums by name and the lists as JSON arrays.
 */
@Data
public class ScheduledPushTaskBean {

    private String id;
    private String agentId;
    private String agentName;
    private String taskName;
    private TaskType taskType;
    private String taskPrompt;
    private PushFrequency pushFrequency;
    private String cronExpression;
    private IntervalUnit intervalUnit;
    private Integer intervalValue;
    private TaskStatus status;
    private String createdBy;
    /**
     * Written as one JSON array string by toEntity and parsed back element by element as
     * PushChannel objects by fromEntity.
     */
    private List<PushChannel> channels;
    private List<String> userIds;
    /**
     * Users who turned this task's pushes off for themselves.
     */
    private List<String> optedOutUserIds;
    private Long createdAt;
    private Long updatedAt;

    /**
     * @return the channels, or an empty list when none are set
     */
    public List<PushChannel> safeChannels() {
        // Returns a new empty list that is not stored in the field, so adding to it while channels
        // is null leaves the bean unchanged; the other two safe accessors behave the same way.
        return channels == null ? new ArrayList<>() : channels;
    }

    /**
     * @return the user ids, or an empty list when none are set
     */
    public List<String> safeUserIds() {
        return userIds == null ? new ArrayList<>() : userIds;
    }

    /**
     * @return the opted-out user ids, or an empty list when none are set
     */
    public List<String> safeOptedOutUserIds() {
        return optedOutUserIds == null ? new ArrayList<>() : optedOutUserIds;
    }

    /**
     * Returns null for a null entity. An enum column holding a name that no constant matches makes
     * toEnum throw, so the whole conversion fails instead of giving a partial bean.
     */
    public static ScheduledPushTaskBean fromEntity(ScheduledPushTaskEntity entity) {
        if (entity == null) {
            return null;
        }
        ScheduledPushTaskBean bean = new ScheduledPushTaskBean();
        bean.setId(entity.getId());
        bean.setAgentId(entity.getAgentId());
        bean.setAgentName(entity.getAgentName());
        bean.setTaskName(entity.getTaskName());
        bean.setTaskType(toEnum(TaskType.class, entity.getTaskType()));
        bean.setTaskPrompt(entity.getTaskPrompt());
        bean.setPushFrequency(toEnum(PushFrequency.class, entity.getPushFrequency()));
        bean.setCronExpression(entity.getCronExpression());
        bean.setIntervalUnit(toEnum(IntervalUnit.class, entity.getIntervalUnit()));
        bean.setIntervalValue(entity.getIntervalValue());
        bean.setStatus(toEnum(TaskStatus.class, entity.getStatus()));
        bean.setCreatedBy(entity.getCreatedBy());
        // parseList never returns null, so after fromEntity the plain getters and the safe
        // accessors return the same lists.
        bean.setChannels(parseList(entity.getChannels(), PushChannel.class));
        bean.setUserIds(parseList(entity.getUserIds(), String.class));
        bean.setOptedOutUserIds(parseList(entity.getOptedOutUserIds(), String.class));
        bean.setCreatedAt(entity.getCreatedAt());
        bean.setUpdatedAt(entity.getUpdatedAt());
        return bean;
    }

    /**
     * Fields are written as they stand, including a null id; null enums and null lists become null
     * columns, while an empty list becomes the JSON text of an empty array.
     */
    public ScheduledPushTaskEntity toEntity() {
        ScheduledPushTaskEntity entity = new ScheduledPushTaskEntity();
        entity.setId(id);
        entity.setAgentId(agentId);
        entity.setAgentName(agentName);
        entity.setTaskName(taskName);
        entity.setTaskType(taskType == null ? null : taskType.name());
        entity.setTaskPrompt(taskPrompt);
        entity.setPushFrequency(pushFrequency == null ? null : pushFrequency.name());
        entity.setCronExpression(cronExpression);
        entity.setIntervalUnit(intervalUnit == null ? null : intervalUnit.name());
        entity.setIntervalValue(intervalValue);
        entity.setStatus(status == null ? null : status.name());
        entity.setCreatedBy(createdBy);
        entity.setChannels(channels == null ? null : JSON.toJSONString(channels));
        entity.setUserIds(userIds == null ? null : JSON.toJSONString(userIds));
        entity.setOptedOutUserIds(optedOutUserIds == null ? null : JSON.toJSONString(optedOutUserIds));
        entity.setCreatedAt(createdAt);
        entity.setUpdatedAt(updatedAt);
        return entity;
    }

    /**
     * Null and the empty string both mean no value; any other string must match a constant's name
     * exactly, so a column holding the lower-case form of a name makes Enum.valueOf throw
     * IllegalArgumentException.
     */
    private static <E extends Enum<E>> E toEnum(Class<E> type, String name) {
        return name == null || name.isEmpty() ? null : Enum.valueOf(type, name);
    }

    /**
     * Blank input such as three spaces counts as empty and returns before the parser runs;
     * otherwise ["u1","u2"] parsed with String.class gives a list of two ids.
     */
    private static <T> List<T> parseList(String json, Class<T> type) {
        if (json == null || json.trim().isEmpty()) {
            return new ArrayList<>();
        }
        List<T> list = JSON.parseArray(json, type);
        // The parsed list is copied into a new ArrayList so the bean holds a mutable list, and a
        // null parse result becomes an empty list.
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }
}
