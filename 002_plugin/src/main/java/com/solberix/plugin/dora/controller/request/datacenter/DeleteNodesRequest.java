/*
 * Names one data center node, by id and node type, to delete.
 */
package com.solberix.plugin.dora.controller.request.datacenter;

import lombok.Data;

@Data
public class DeleteNodesRequest {

    private String id;

    private String nodeType;
}
