/*
 * Lombok data holder for one subject's id, name and description.
 */
package com.solberix.plugin.conversation.dto.chat;

import lombok.Data;

@Data
public class SubjectOptionDTO {

    private String subjectId;

    private String subjectName;

    private String subjectDescription;

}
