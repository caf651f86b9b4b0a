/*
 * Common type for filters, resolved by modelType like every AiModel.
 */
package com.solberix.plugin.ai.base.model.bi.basic.filter;

import com.solberix.plugin.ai.base.model.bi.AiModel;

public interface ItemFilter extends AiModel {
}
