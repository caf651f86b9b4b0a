/*
 * Lombok data bean with private fields, pairing a list of query filters with one issue type to
 * narrow a monitor issue detail request.
 */
package com.solberix.plugin.conversation.dto.monitor.issue;

import com.solberix.plugin.conversation.dto.monitor.query.MonitorQueryFilterDTO;
import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

import java.util.List;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Data
public class MonitorIssueDetailDTO {
    List<MonitorQueryFilterDTO> filters;
    MonitorIssueType issueType;
}
