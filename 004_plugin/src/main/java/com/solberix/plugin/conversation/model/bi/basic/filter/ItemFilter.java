/*
 * Common type for filters, which inherits AiModel's modelType-based JSON typing.
 */
package com.solberix.plugin.conversation.model.bi.basic.filter;

import com.solberix.plugin.conversation.model.bi.AiModel;

public interface ItemFilter extends AiModel {}
