/*
 * Holds the fields every history round result shares (intention status, quoted info, conclusion
 * and disambiguation entries), with Lombok-generated accessors that the concrete subclasses
 * inherit.
 */
package com.solberix.plugin.conversation.session.history.result;

import com.solberix.plugin.conversation.bean.QuotedInfoBean;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.bean.session.DisambiguationBean;
import com.solberix.plugin.conversation.dto.common.ConclusionDTO;
import lombok.Data;

import java.util.List;

/**
 * Abstract, so only the concrete subclasses are ever created or deserialized.
 */
@Data
public abstract class AbstractHistoryRoundResult implements HistoryRoundResult {
	private IntentionStatus intentionStatus;
	private QuotedInfoBean quotedInfo;
	private ConclusionDTO conclusion;
	private List<DisambiguationBean> disambiguationBeans;
}
