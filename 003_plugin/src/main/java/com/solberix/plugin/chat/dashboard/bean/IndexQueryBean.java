/*
 * Bundles a query string with its weighted terms and a set of resource ids, where each id appears
 * at most once.
 */
package com.solberix.plugin.chat.dashboard.bean;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Set;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class IndexQueryBean {
    private String query;
    private List<WeightedTerm> weightedTerms;
    private Set<String> resourceIds;
}
