/*
 * Body of giving the node with this id a new name.
 */
package com.solberix.plugin.dora.controller.request.datacenter;

import lombok.Data;

@Data
public class RenameNodeRequest {

    private String id;

    private String newName;
}
