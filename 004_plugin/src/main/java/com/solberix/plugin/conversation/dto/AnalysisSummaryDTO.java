/*
 * Pairs a summary text with a recommendation text; Lombok supplies accessors and both
 * constructors.
 */
package com.solberix.plugin.conversation.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class AnalysisSummaryDTO {
    private String summarize;
    private String recommendation;
}
