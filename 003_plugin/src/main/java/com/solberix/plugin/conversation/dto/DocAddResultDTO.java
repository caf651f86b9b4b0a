/*
 * Pairs a subject id with a document id. Lombok generates the accessors.
 */
package com.solberix.plugin.conversation.dto;

import lombok.Data;

@Data
public class DocAddResultDTO {
    private String subjectId;

    private String docId;

}
