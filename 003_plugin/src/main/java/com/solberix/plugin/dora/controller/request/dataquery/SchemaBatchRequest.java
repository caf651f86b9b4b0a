/*
 * Lombok-backed request body holding a list of data connection IDs to handle in one batch.
 */
package com.solberix.plugin.dora.controller.request.dataquery;

import lombok.Data;

import java.util.List;

@Data
public class SchemaBatchRequest {

    /**
     * 数据连接列表
     */
    private List<String> datasourceIds;
}
