/*
 * Pairs a list of analysis strings with a list of question strings in a Lombok data holder.
 */
package com.solberix.plugin.conversation.bean.copilot;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class AnalysisBreakBean {
    private List<String> analysis;
    private List<String> questions;
}
