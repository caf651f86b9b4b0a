/*
 * Request body pairing one user id with a list of role ids, built through Lombok setters or its
 * builder.
 */
package com.solberix.plugin.dora.auth.controller.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class DoraUserRoleReplaceRequest {
    private String userId;
    private List<String> roleIds;
}
