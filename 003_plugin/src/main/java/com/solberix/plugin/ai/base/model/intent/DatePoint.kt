/*
 * Represents a calendar point at year, quarter, month, week or day granularity, where -1 marks an
 * unset part. compares orders two points field by field. toString, getTimeUnitType and
 * toLocalDateTime each infer the granularity from which parts are set, so a point's meaning
 * depends on its pattern of -1 values.
 */
package com.solberix.plugin.ai.base.model.intent

import com.solberix.plugin.ai.base.model.Model
import com.solberix.plugin.ai.base.model.intent.base.TimeUnitType

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.WeekFields
import java.util.Locale

@Model("DatePoint")
data class DatePoint(
    val year: Int,
    val quarter: Int,
    val month: Int,
    val week: Int,
    val day: Int
) : IntentModel {
    /**
     * Fields are compared in the order year, quarter, month, week, day, returning at the first one
     * that differs. An unset -1 sorts below any set value, so a year-only point sorts before the
     * same year with a quarter.
     */
    fun compares(datePoint2: DatePoint): Int {
        if (this.year != datePoint2.year)
            return this.year.compareTo(datePoint2.year)
        if (this.quarter != datePoint2.quarter)
            return this.quarter.compareTo(datePoint2.quarter)
        if (this.month != datePoint2.month)
            return this.month.compareTo(datePoint2.month)
        if (this.week != datePoint2.week)
            return this.week.compareTo(datePoint2.week)
        return this.day.compareTo(datePoint2.day)
    }

    override fun toString(): String {
        // Checks run in the same order as getTimeUnitType. Mixes that match no branch, such as a
        // day without a month, fall through to the raw field listing below.
        if (this.month != -1 && this.day != -1) return "${year}年${month}月${day}日"
        if (this.month != -1 && this.day == -1) return "${year}年${month}月"
        if (this.quarter != -1) return "$year 年第${this.quarter}季度"
        if (this.week != -1) return "$year"+"年"+"第${this.week}周"
        if (this.year != -1 && this.week == -1 && this.month == -1 && this.day == -1 && this.quarter == -1) return "${year}年"
        return "DatePoint(" +
                "year=$year, " +
                "quarter=$quarter, " +
                "month=$month, " +
                "week=$week, " +
                "day=$day" +
                ")"
    }

    /**
     * Falls back to YEAR even when every part, year included, is -1.
     */
    fun getTimeUnitType(): TimeUnitType {
        return if (this.month != -1 && this.day != -1) {
            TimeUnitType.DAY
        } else if (this.month != -1 && this.day == -1) {
            TimeUnitType.MONTH
        } else if (this.quarter != -1) {
            TimeUnitType.QUARTER
        } else if (this.week != -1) {
            TimeUnitType.WEEK
        } else {
            TimeUnitType.YEAR
        }
    }

    /**
     * Uses > 0 rather than != -1, and checks month before quarter. Quarter 3 maps to month (3 - 1)
     * * 3 + 1 = 7. A week resolves to day 1 of that week under the locale's week rules. The result
     * is at midnight, or null without a positive year.
     */
    fun toLocalDateTime(locale: Locale = Locale.CHINA): LocalDateTime? {
        return when {
            year > 0 && month > 0 && day > 0 -> {
                LocalDate.of(year, month, day)
            }
            year > 0 && month > 0 -> {
                LocalDate.of(year, month, 1)
            }
            year > 0 && quarter > 0 -> {
                LocalDate.of(year, (quarter - 1) * 3 + 1, 1)
            }
            year > 0 && week > 0 -> {
                val weekFields = WeekFields.of(locale)
                LocalDate.ofYearDay(year, 1).with(weekFields.weekOfYear(), week.toLong()).with(weekFields.dayOfWeek(), 1)
            }
            year > 0 -> {
                LocalDate.of(year, 1, 1)
            }
            else -> null
        }?.atStartOfDay()
    }
}
