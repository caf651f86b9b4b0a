/*
 * Two-way conversion contract between a bean and its persisted entity.
 */
package com.solberix.plugin.conversation.bean.monitor.record;

import com.fr.stable.db.entity.BaseEntity;

public interface MonitorRecordBean {
    BaseEntity toEntity();

    MonitorRecordBean fromEntity(BaseEntity entity);
}
