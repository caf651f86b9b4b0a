/*
 * Carries one subject's id and name together with the list of session queries grouped under that
 * subject.
 */
package com.solberix.plugin.conversation.dto.session;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class SubjectSessionQueryDTO {
    private String subjectId;
    private String subjectName;
    private List<SessionQueryDTO> queryList;
}
