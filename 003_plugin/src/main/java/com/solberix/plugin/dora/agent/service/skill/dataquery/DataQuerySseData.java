/*
 * Lombok generates a builder and accessors around one list of string blocks.
 */
package com.solberix.plugin.dora.agent.service.skill.dataquery;

import lombok.Builder;
import lombok.Data;

import java.util.List;

@Data
@Builder
public class DataQuerySseData {
    private List<String> fdaBlocks;
}
