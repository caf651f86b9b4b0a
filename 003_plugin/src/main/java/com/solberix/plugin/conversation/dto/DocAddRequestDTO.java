/*
 * Pairs a folder id with a DocBean. Lombok generates the accessors.
 */
package com.solberix.plugin.conversation.dto;

import com.solberix.dashboard.api.bean.doc.DocBean;

import lombok.Data;

@Data
public class DocAddRequestDTO {
    private String folderId;

    private DocBean doc;

}
