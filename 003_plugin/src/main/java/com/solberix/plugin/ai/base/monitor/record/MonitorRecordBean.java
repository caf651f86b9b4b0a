/*
 * Contract for beans that convert monitor records to and from database entities.
 */
package com.solberix.plugin.ai.base.monitor.record;

import com.fr.stable.db.entity.BaseEntity;

public interface MonitorRecordBean {
    BaseEntity toEntity();

    MonitorRecordBean fromEntity(BaseEntity entity);
}
