package com.solberix.plugin.chat.dashboard.bean;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A search term and its weight; a weight of 0 (also when none is given) counts as 1 in a query.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class WeightedTerm {
    private String term;
    private float weight;
}
