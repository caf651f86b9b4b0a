/*
 * Carries a per-user, per-subject question count taken from a SubjectUserCountEntity; fromEntity
 * copies the subject id, user id and count one by one.
 */
package com.solberix.plugin.conversation.bean.monitor.record;

import com.solberix.plugin.conversation.entity.statistics.SubjectUserCountEntity;

import lombok.Data;
import org.jetbrains.annotations.Nullable;

/**
 * 用户在主题下的问答次数
 */
@Data
public class SubjectUserCountBean {
    private String subjectId;
    private String userId;
    /**
     * Boxed Long, so a bean made without fromEntity holds null rather than zero.
     */
    private Long count;

    /**
     * A missing row (null entity) gives null.
     */
    @Nullable
    public static SubjectUserCountBean fromEntity(@Nullable SubjectUserCountEntity entity) {
        if (entity == null) {
            return null;
        }
        SubjectUserCountBean bean = new SubjectUserCountBean();
        bean.setSubjectId(entity.getSubjectId());
        bean.setUserId(entity.getUserId());
        bean.setCount(entity.getCount());
        return bean;
    }
}
