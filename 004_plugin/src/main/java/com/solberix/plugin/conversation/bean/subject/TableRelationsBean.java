/*
 * Links a published table id to the list of origin table ids it comes from.
 */
package com.solberix.plugin.conversation.bean.subject;

import java.util.List;

import lombok.Data;

@Data
public class TableRelationsBean {

    private List<String> originTableIds;
    private String publishedTableId;

    /**
     * The list reference is stored as given, not copied.
     */
    public TableRelationsBean(List<String> originTableIds, String publishedTableId) {
        this.originTableIds = originTableIds;
        this.publishedTableId = publishedTableId;
    }
}
