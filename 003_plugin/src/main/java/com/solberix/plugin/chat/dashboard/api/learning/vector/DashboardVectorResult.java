package com.solberix.plugin.chat.dashboard.api.learning.vector;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The embedding of one subject resource, keyed by the resource id.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DashboardVectorResult {
    private String id;
    private Float[] embedding;
}
