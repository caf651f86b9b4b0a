/*
 * Open metric base; display_mention and agg_func may be null and overridden.
 */
package com.solberix.plugin.conversation.model.intent

open class MetricBase(override val display_mention: String?, open val agg_func: String?) :
    QueryIntentModel(display_mention)
