package com.solberix.plugin.dora.controller.dto.datacenter;

import lombok.Data;

@Data
public class MetricSetCatalogNodeDTO {
}
