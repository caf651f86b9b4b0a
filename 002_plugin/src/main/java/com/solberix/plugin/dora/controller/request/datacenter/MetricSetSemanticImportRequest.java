/*
 * Request pairing a metric set ID with an attachment ID.
 */
package com.solberix.plugin.dora.controller.request.datacenter;

import lombok.Data;

@Data
public class MetricSetSemanticImportRequest {
    private String metricSetId;
    private String attachmentId;
}
