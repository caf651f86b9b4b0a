/*
 * Links an analysis configuration ID to its trigger query sentences and one main table field, as a
 * mutable Lombok data bean.
 */
package com.solberix.plugin.conversation.bean.session.config.analysis;

import com.solberix.plugin.conversation.bean.subject.TableFieldInfo;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;

import java.util.List;

import lombok.Data;

@Data
public class AnalysisPlanTriggersBean {
    private  String configId;

    private List<QuerySentence> triggers;
    
    private TableFieldInfo mainField;
}
