/*
 * Holds a date as year, quarter, month, week and day fields, where -1 marks an unset field.
 * compares orders two points field by field. toString and getTimeUnitType check the set fields in
 * the same order, so the text form always matches the unit.
 */
package com.solberix.plugin.conversation.model.intent

import com.solberix.plugin.conversation.model.Model
import com.solberix.plugin.conversation.model.intent.base.TimeUnitType

/**
 * 日期结构体
 */
@Model("DatePoint")
data class DatePoint(
        val year: Int,
        val quarter: Int,
        val month: Int,
        val week: Int,
        val day: Int
) : IntentModel {
    /**
     * Compares year, then quarter, month and week, and returns the first that differs, else
     * compares day; for example (2020,-1,3,-1,5) against (2020,-1,4,-1,1) is negative because of
     * month.
     */
    fun compares(datePoint2: DatePoint): Int {
        when {
            this.year != datePoint2.year -> return this.year.compareTo(datePoint2.year)
            this.quarter != datePoint2.quarter -> return this.quarter.compareTo(datePoint2.quarter)
            this.month != datePoint2.month -> return this.month.compareTo(datePoint2.month)
            this.week != datePoint2.week -> return this.week.compareTo(datePoint2.week)
            else -> return this.day.compareTo(datePoint2.day)
        }
    }

    override fun toString(): String {
        if (month != -1 && day != -1)
            return "${year}年$month" + "月$day" + "日"
        else if (month != -1 && day == -1)
            return "$year" + "年$month" + "月"
        else if (quarter != -1)
            return "$year 年第$quarter" + "季度"
        else if (week != -1)
            return "$year" + "年第$week" + "周"
        else if (year != -1 && week == -1 && month == -1 && day == -1 && quarter == -1)
            return "$year" + "年"

        // Reached when every field is -1, or day is set without month.
        return "DatePoint(year=$year, quarter=$quarter, month=$month, week=$week, day=$day)"
    }

    fun getTimeUnitType(): TimeUnitType {

        if (month != -1 && day != -1)
            return TimeUnitType.DAY
        else if (month != -1 && day == -1)
            return TimeUnitType.MONTH
        else if (quarter != -1)
            return TimeUnitType.QUARTER
        else if (week != -1)
            return TimeUnitType.WEEK
        else
            return TimeUnitType.YEAR
    }

}
