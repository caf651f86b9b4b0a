/*
 * Holds one subject's clarification inside a disambiguation form: the chosen subject option, the
 * disambiguation entries for that subject and a flag for whether to keep them. It is a plain
 * mutable holder, and Lombok's equals and hashCode compare all three fields.
 */
package com.solberix.plugin.conversation.dto.task;

import com.solberix.plugin.conversation.bean.session.DisambiguationBean;
import com.solberix.plugin.conversation.dto.chat.SubjectOptionDTO;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.util.List;

@EqualsAndHashCode
@ToString
public class IntentClarificationSubjectFormDTO {

    private SubjectOptionDTO subjectOption;

    /**
     * Stays null until set, so code that iterates it must handle a missing list.
     */
    private List<DisambiguationBean> disambiguationList;

    // 是否保持消歧
    private boolean keepDisambiguation;

    public SubjectOptionDTO getSubjectOption() {
        return subjectOption;
    }

    public List<DisambiguationBean> getDisambiguationList() {
        return disambiguationList;
    }

    /**
     * The field is a primitive boolean, so a form that never sets it reads false rather than null.
     */
    public boolean isKeepDisambiguation() {
        return keepDisambiguation;
    }

    public void setSubjectOption(SubjectOptionDTO subjectOption) {
        this.subjectOption = subjectOption;
    }

    public void setDisambiguationList(List<DisambiguationBean> disambiguationList) {
        this.disambiguationList = disambiguationList;
    }

    public void setKeepDisambiguation(boolean keepDisambiguation) {
        this.keepDisambiguation = keepDisambiguation;
    }
}
