/*
 * Round result that adds a list of subject options to the shared fields.
 */
package com.solberix.plugin.conversation.session.history.result;

import com.solberix.plugin.conversation.dto.chat.SubjectOptionDTO;
import lombok.Data;

import java.util.List;

@Data
public class HistoryRoundQueryDataResult extends AbstractHistoryRoundResult {
	private List<SubjectOptionDTO> subjectOptions;
}
