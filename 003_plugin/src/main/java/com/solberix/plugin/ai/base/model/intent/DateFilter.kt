/*
 * Base for date filters with an optional mention text, extended by DateRange and DateSelector.
 */
package com.solberix.plugin.ai.base.model.intent

abstract class DateFilter(
    open val display_mention: String?
) : IntentModel
