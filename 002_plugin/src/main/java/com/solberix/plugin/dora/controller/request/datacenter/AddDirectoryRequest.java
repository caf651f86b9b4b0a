/*
 * Body of adding a named directory under a parent within a scope.
 */
package com.solberix.plugin.dora.controller.request.datacenter;

import lombok.Data;

@Data
public class AddDirectoryRequest {

    private String name;

    private String parentId;

    private String scope;
}
