/*
 * Request body with an optional limit on how many favorite agents to list. The limit is null when
 * omitted.
 */
package com.solberix.plugin.dora.controller.request;

import lombok.Data;

@Data
public class AgentFavoriteListRequest {

    private Integer limit;
}
