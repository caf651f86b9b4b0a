/*
 * Mutable pair of a subject id and an ambiguous word.
 */
package com.solberix.plugin.conversation.bean.session;

import lombok.Data;

@Data
public class SubjectWordAmbiguity {
    private String subjectId;
    private String word;
}
