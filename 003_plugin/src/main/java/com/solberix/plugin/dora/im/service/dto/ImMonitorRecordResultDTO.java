/*
 * Reports a query id, monitor log id and created flag; Lombok gives isCreated as the flag's
 * getter.
 */
package com.solberix.plugin.dora.im.service.dto;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class ImMonitorRecordResultDTO {
  private String queryId;
  private String monitorLogId;
  private boolean created;
}
