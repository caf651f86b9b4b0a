/*
 * Converts the subject preload settings (auto-refresh start time, refresh interval and its unit,
 * last refresh time) between SubjectPreloadConfigBean and this Lombok data object. fromBean and
 * toBean copy the same four fields in opposite directions, so a field added to one must be added
 * to both to survive a round trip.
 */
package com.solberix.plugin.dora.agent.service.dto.datacenter;

import com.solberix.plugin.dora.agent.bean.datacenter.subject.SubjectPreloadConfigBean;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Title: SubjectPreloadConfigDTO
 */

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SubjectPreloadConfigDTO {

	private long subjectAutoRefreshStartTime;

	private int timeInterval;

	private String timeIntervalUnit;

	private long lastRefreshTime;

	public static SubjectPreloadConfigDTO fromBean(SubjectPreloadConfigBean bean) {
		// Null passes through as null, so callers must check the result.
		if (bean == null) {
			return null;
		}
		// The interval value and its unit are copied as separate fields and are not combined into
		// one duration here.
		return SubjectPreloadConfigDTO.builder()
				.subjectAutoRefreshStartTime(bean.getSubjectAutoRefreshStartTime())
				.timeInterval(bean.getTimeInterval())
				.timeIntervalUnit(bean.getTimeIntervalUnit())
				.lastRefreshTime(bean.getLastRefreshTime())
				.build();
	}

	public static SubjectPreloadConfigBean toBean(SubjectPreloadConfigDTO dto) {
		// As in fromBean, a null input yields null rather than an empty bean.
		if (dto == null) {
			return null;
		}
		// Builds a new bean instead of changing an existing one.
		return SubjectPreloadConfigBean.builder()
				.subjectAutoRefreshStartTime(dto.getSubjectAutoRefreshStartTime())
				.timeInterval(dto.getTimeInterval())
				.timeIntervalUnit(dto.getTimeIntervalUnit())
				.lastRefreshTime(dto.getLastRefreshTime())
				.build();
	}
}
