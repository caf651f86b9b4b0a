/*
 * Holds a list of selected date strings and their dimension as one kind of DateFilter.
 */
package com.solberix.plugin.conversation.model.intent

import com.solberix.plugin.conversation.model.Model

@Model("DateSelector")
data class DateSelector(
        val select_dates: List<String>,
        override val display_mention: String,
        val dimension: DimensionModel
) : DateFilter(display_mention)
