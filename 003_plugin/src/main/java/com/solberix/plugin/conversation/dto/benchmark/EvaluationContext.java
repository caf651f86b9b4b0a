/*
 * Groups subject data, business rule texts and an expected description; Lombok adds a builder plus
 * empty and all-field constructors.
 */
package com.solberix.plugin.conversation.dto.benchmark;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class EvaluationContext {

    private String subjectId;

    private String subjectName;

    private List<String> businessRuleDescriptions;

    private String expectedDescription;
}
