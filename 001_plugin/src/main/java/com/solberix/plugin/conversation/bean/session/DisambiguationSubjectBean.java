/*
 * Mutable holder linking a subject id and name to one disambiguation record.
 */
package com.solberix.plugin.conversation.bean.session;

import lombok.Data;

@Data
public class DisambiguationSubjectBean {
    private String subjectId;
    private String subjectName;
    private DisambiguationBean disambiguationBean;
}
