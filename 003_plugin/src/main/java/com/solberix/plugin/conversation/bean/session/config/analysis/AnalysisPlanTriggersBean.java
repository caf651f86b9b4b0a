/*
 * Lombok-generated data holder linking a config id to its list of trigger query sentences and one
 * main table field.
 */
package com.solberix.plugin.conversation.bean.session.config.analysis;

import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import lombok.Data;

import java.util.List;

@Data
public class AnalysisPlanTriggersBean {
    private String configId;
    private List<QuerySentence> triggers;
    private TableFieldInfo mainField;
}
