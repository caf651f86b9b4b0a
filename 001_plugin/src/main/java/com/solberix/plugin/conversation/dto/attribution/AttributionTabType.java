package com.solberix.plugin.conversation.dto.attribution;

/**
 * Declaration order fixes ordinal() and compareTo results; reordering constants changes both.
 */
public enum AttributionTabType {
    //类型
    DIMENSION_ATTRIBUTION, //维度归因
    COMBINATION_ATTRIBUTION, //组合归因
    DECOMPOSITION_ATTRIBUTION; //拆解归因
}
