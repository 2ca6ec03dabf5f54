/*
 * Helpers for a date picker. They turn Chinese-suffixed labels into plain or localized text,
 * compare and validate date strings in the forms yyyy, yyyy-MM and yyyy-MM-dd, pad date parts and
 * build the year, month and day PickerItem tree. buildYearItems calls addMonthItems for each year,
 * and addMonthItems calls addDayItems for each month. Every level holds its full child list and
 * uses startIndex and endIndex to mark which children can be selected. Each call makes its own
 * SimpleDateFormat with Locale.CHINA.
 */
package com.syvonix.lib.applet.j.m.h.timepicker

import android.app.Activity
import android.content.Context

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.cover.widget.picker.model.PickerItem

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateUtils {

    fun localizeDate(activity: Activity, date: String): String {
        // A null locale counts as Chinese, so the label is returned unchanged.
        val language = FinAppEnv.finAppConfig.locale ?: Locale.CHINESE
        if (language == Locale.CHINESE || language == Locale.CHINA) {
            return date
        }

        // Only the first matching suffix check applies: "2024年" becomes "2024", "3月" becomes a
        // localized month string, and "13月" is returned as it is.
        if (date.contains("年")) {
            return date.removeSuffix("年")
        }

        if (date.contains("月")) {
            return when (date) {
                "1月" -> activity.getString(R.string.fin_time_picker_month_1)
                "2月" -> activity.getString(R.string.fin_time_picker_month_2)
                "3月" -> activity.getString(R.string.fin_time_picker_month_3)
                "4月" -> activity.getString(R.string.fin_time_picker_month_4)
                "5月" -> activity.getString(R.string.fin_time_picker_month_5)
                "6月" -> activity.getString(R.string.fin_time_picker_month_6)
                "7月" -> activity.getString(R.string.fin_time_picker_month_7)
                "8月" -> activity.getString(R.string.fin_time_picker_month_8)
                "9月" -> activity.getString(R.string.fin_time_picker_month_9)
                "10月" -> activity.getString(R.string.fin_time_picker_month_10)
                "11月" -> activity.getString(R.string.fin_time_picker_month_11)
                "12月" -> activity.getString(R.string.fin_time_picker_month_12)
                else -> date
            }
        }

        if (date.contains("日")) {
            return date.removeSuffix("日")
        }

        return date
    }

    // Returns the earlier of the two dates, or the first one if they cannot be compared
    fun minDate(date: String, date2: String): String {
        var result: String? = null

        var d1: Date? = null
        var d2: Date? = null
        // The loop tries the most specific pattern first and stops at the first one where both
        // values are set. A value parsed earlier is kept when a later pattern fails on it, and
        // parse accepts a matching prefix. For example, "2024-05-06" and "2024-05" are both
        // compared as 2024-05-01.
        for (f: String in descendingFormats) {
            val format = SimpleDateFormat(f, Locale.CHINA)
            try {
                d1 = format.parse(date)
            } catch (e: Exception) {
            }
            try {
                d2 = format.parse(date2)
            } catch (e: Exception) {
            }
            if (d1 != null && d2 != null) {
                break
            }
        }
        if (d1 != null && d2 != null) {
            // On equal dates, or when either value can't be parsed, the first argument is
            // returned.
            if (d1 > d2) {
                result = date2
            }
        }
        return result ?: date
    }

    // Returns the date if it round-trips through one of the supported formats, else the default
    fun validateDate(date: String, defaultValue: String): String {
        for (format: String in ascendingFormats) {
            val f = SimpleDateFormat(format, Locale.CHINA)
            try {
                // A value is valid only if it formats back to exactly the same text. "2024-5-6"
                // fails every pattern. "2024-13" parses leniently to 2025-01, so it fails too.
                val value: String? = f.parse(date)?.let { f.format(it) }
                if (value == date) {
                    return date
                }
            } catch (e: Exception) {
            }
        }
        return defaultValue
    }

    fun padTwoDigits(value: String): String {
        // Only a single character gets a leading zero, so an empty string stays empty.
        return if (value.length == 1) "0$value" else value
    }

    fun padDateParts(date: String): String {
        val parts = date.split("-")
        // Only values with exactly three dash-separated parts are padded, and the year part never
        // is. "2024-5-6" becomes "2024-05-06", and "2024-5" is unchanged.
        if (parts.size != 3) {
            return date
        }
        val y = parts[0]
        val m = parts[1].padStart(2, '0')
        val d = parts[2].padStart(2, '0')
        return "$y-$m-$d"
    }

    fun buildYearItems(
        context: Context,
        startYear: Int,
        startMonth: Int,
        startDay: Int,
        endYear: Int,
        endMonth: Int,
        endDay: Int
    ): List<PickerItem> {
        val list = mutableListOf<PickerItem>()

        // If startYear is greater than endYear, the list is empty.
        for (year in startYear..endYear) {
            val yearItem = PickerItem(year.toString() + context.getString(R.string.fin_time_picker_year))

            // Year indices are 0-based month positions. For the range 2023-11-15 to 2024-02-10,
            // 2023 gets 10..11 and 2024 gets 0..1. When both ends fall in the same year, both
            // bounds apply to one item.
            if (year == startYear) {
                yearItem.startIndex = startMonth - 1
                yearItem.endIndex = if (startYear == endYear) endMonth - 1 else 11
            } else if (year == endYear) {
                yearItem.startIndex = 0
                yearItem.endIndex = endMonth - 1
            } else {
                yearItem.startIndex = 0
                yearItem.endIndex = 11
            }

            addMonthItems(context, year, yearItem, startYear, startMonth, startDay, endYear, endMonth, endDay)

            list.add(yearItem)
        }

        return list
    }

    private fun addMonthItems(
        context: Context,
        year: Int,
        yearItem: PickerItem,
        startYear: Int,
        startMonth: Int,
        startDay: Int,
        endYear: Int,
        endMonth: Int,
        endDay: Int
    ) {
        // Every year gets all twelve months, including months outside the range. Only the indices
        // limit what can be selected.
        for (month in 1..12) {
            val monthItem = PickerItem(month.toString() + context.getString(R.string.fin_time_picker_month))

            // Month indices are 0-based day positions. In the example above, November 2023 gets
            // 14..29, February 2024 gets 0..9, and every month in between gets 0 to its length
            // minus one.
            if (year == startYear && month == startMonth) {
                monthItem.startIndex = startDay - 1
                monthItem.endIndex = if (year == endYear && month == endMonth) endDay - 1 else DateUtils.daysInMonth(year, month) - 1
            } else if (year == endYear && month == endMonth) {
                monthItem.startIndex = 0
                monthItem.endIndex = endDay - 1
            } else {
                monthItem.startIndex = 0
                monthItem.endIndex = daysInMonth(year, month) - 1
            }

            addDayItems(context, year, month, monthItem)
            yearItem.children.add(monthItem)
        }
    }

    private fun addDayItems(context: Context, year: Int, month: Int, monthItem: PickerItem) {
        val totalDays = daysInMonth(year, month)

        // Each month gets its full list of days. The month item's indices decide which of them can
        // be selected.
        for (day in 1..totalDays) {
            val dayItem = PickerItem(day.toString() + context.getString(R.string.fin_time_picker_day))
            monthItem.children.add(dayItem)
        }
    }

    private fun daysInMonth(year: Int, month: Int): Int {
        return when (month) {
            1, 3, 5, 7, 8, 10, 12 -> 31
            // Gregorian leap rule: 2024 and 2000 give 29 days, and 1900 gives 28.
            2 -> if (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)) 29 else 28
            4, 6, 9, 11 -> 30
            else -> 0
        }
    }

    // Returns the later of the two dates, or the first one if they cannot be compared
    fun maxDate(date: String, date2: String): String {
        var result: String? = null

        var d1: Date? = null
        var d2: Date? = null
        for (pattern: String in descendingFormats) {
            val format = SimpleDateFormat(pattern, Locale.CHINA)
            try {
                d1 = format.parse(date)
            } catch (e: Exception) {
            }
            try {
                d2 = format.parse(date2)
            } catch (e: Exception) {
            }
            if (d1 != null && d2 != null) {
                break
            }
        }
        if (d1 != null && d2 != null) {
            if (d1 <= d2) {
                result = date2
            }
        }
        return result ?: date
    }

    /**
     * Longest pattern first, so two full dates are compared to the day before the code falls back
     * to coarser patterns.
     */
    private val descendingFormats = arrayListOf(
        "yyyy-MM-dd",
        "yyyy-MM",
        "yyyy"
    )

    private val ascendingFormats = arrayListOf(
        "yyyy",
        "yyyy-MM",
        "yyyy-MM-dd"
    )
}
