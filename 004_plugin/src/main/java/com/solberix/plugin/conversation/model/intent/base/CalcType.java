/*
 * Lists twelve calculation kinds: rate, growth and value variants, correlation, proportion,
 * accumulation and rank.
 */
package com.solberix.plugin.conversation.model.intent.base;

public enum CalcType {
    YOY_RATE,
    YOY_GROWTH,
    YOY_VALUE,
    MOM_RATE,
    MOM_GROWTH,
    MOM_VALUE,
    CORRELATION,
    PROPORTION,
    GROUP_BY_PROPORTION,
    ACCUMULATE,
    RANK,
    RANK_ASC
}
