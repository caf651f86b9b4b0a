/*
 * One glossary term with its definition and a list of synonyms, created through the Lombok builder
 * or constructors.
 */
package com.solberix.plugin.dora.agent.bean;

import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 术语条目
 */
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Data
public class GlossaryItem {

    private String term;

    private String definition;

    private List<String> synonyms;

}
