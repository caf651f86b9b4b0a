/*
 * Filter and paging input for an audit log query. Every field is boxed or a reference, so null
 * means the filter was not given.
 */
package com.solberix.plugin.dora.agent.service.dto.audit;

import lombok.Data;

import java.util.List;

@Data
public class DoraAuditLogQueryDTO {

    private Integer pageSize;

    private Integer page;

    private Long startTime;

    private Long endTime;

    private String operatorUserId;

    private String module;

    private String objectType;

    private String objectKeyword;

    private List<String> actionList;
}
