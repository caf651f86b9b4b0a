/*
 * Copies one tree node's fields (node id, name, pid, entry id, type and sort index) out of a
 * BIEntryBean into a Lombok-generated data object, whose builder fromBean uses.
 */
package com.solberix.plugin.dora.agent.service.dto.datacenter;

import com.solberix.plugin.dora.agent.bean.datacenter.BIEntryBean;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * @Title: BIReportEntryDTO
 * @Description: 报告文件夹dto
 */
@AllArgsConstructor
@Builder
@Data
@NoArgsConstructor
public class BIReportEntryDTO {

	private String nodeId;

	private String nodeName;

	private String pid;

	private String entryId;

	private int nodeType;

	private long sortIndex;

	public static BIReportEntryDTO fromBean(BIEntryBean bean) {

		// A null bean gives a null DTO rather than an empty one, so callers must check the result.
		if (bean == null) {
			return null;
		}

		// Each field is copied one to one; a field added to the DTO stays at its default until it
		// is also set here.
		return BIReportEntryDTO.builder()
				.nodeId(bean.getNodeId())
				.nodeName(bean.getNodeName())
				.pid(bean.getPid())
				.entryId(bean.getEntryId())
				.nodeType(bean.getNodeType())
				.sortIndex(bean.getSortIndex())
				.build();
	}
}
