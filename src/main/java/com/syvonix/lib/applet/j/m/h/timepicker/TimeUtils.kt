/*
 * Helpers for an hour and minute picker. They strip Chinese hour and minute suffixes for other
 * locales, check "H:mm" strings, pick the earlier or later of two times and build the
 * hour-to-minute PickerItem tree. Unlike the date tree, each hour holds only its selectable
 * minutes and no index range.
 */
package com.syvonix.lib.applet.j.m.h.timepicker

import android.content.Context

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.cover.widget.picker.model.PickerItem

import java.util.Locale

object TimeUtils {

    fun localizeTime(time: String): String {
        // A null locale counts as Chinese, and the text is returned unchanged.
        val language = FinAppEnv.finAppConfig.locale ?: Locale.CHINESE
        if (language == Locale.CHINESE || language == Locale.CHINA) {
            return time
        }

        return time
            .removeSuffix("时")
            .removeSuffix("分")
    }

    fun validateTime(time: String, defaultValue: String): String {
        // Accepts hours 0 to 23 and minutes 0 to 59, with or without a leading zero, such as "9:5"
        // or "23:59". It rejects "24:00" and a bare "7".
        return if (Regex("^(([0-1]?[0-9])|([2][0-3])):([0-5]?[0-9])$").matches(time)) time else defaultValue
    }

    fun buildTimeItems(
        context: Context,
        startHour: Int,
        startMinute: Int,
        endHour: Int,
        endMinute: Int
    ): List<PickerItem> {
        val list = mutableListOf<PickerItem>()

        // Hours run from startHour to endHour inclusive. If startHour is greater than endHour, the
        // list is empty. Labels are not zero-padded.
        for (hour in startHour..endHour) {
            val hourItem = PickerItem(hour.toString() + context.getString(R.string.fin_time_picker_hour))
            // When startHour equals endHour, this branch runs and also applies endMinute. A
            // negative endMinute leaves the end hour with no minute items.
            if (hour == startHour) {
                for (minute in startMinute..(if (hour == endHour) endMinute else 59)) {
                    hourItem.children.add(PickerItem(minute.toString() + context.getString(R.string.fin_time_picker_minute)))
                }
            } else if (hour == endHour) {
                if (endMinute >= 0) {
                    for (minute in 0..endMinute) {
                        hourItem.children.add(PickerItem(minute.toString() + context.getString(R.string.fin_time_picker_minute)))
                    }
                }
            } else {
                for (minute in 0..59) {
                    hourItem.children.add(PickerItem(minute.toString() + context.getString(R.string.fin_time_picker_minute)))
                }
            }
            list.add(hourItem)
        }
        return list
    }

    fun minTime(value: String, anotherValue: String): String {
        // Parts that aren't numbers count as 0.
        val iv = value.split(":").map { it.toIntOrNull() ?: 0 }
        val iav = anotherValue.split(":").map { it.toIntOrNull() ?: 0 }
        if (iv[0] < iav[0]) {
            return value
        }
        // This check is reached only when the hours are equal, so the minutes decide. If both
        // parts tie, anotherValue is returned: minTime("9:30", "09:15") gives "09:15".
        if (iv[0] <= iav[0]) {
            if (iv[1] < iav[1]) {
                return value
            }
        }
        return anotherValue
    }

    fun maxTime(value: String, anotherValue: String): String {
        val iv = value.split(":").map { it.toIntOrNull() ?: 0 }
        val iav = anotherValue.split(":").map { it.toIntOrNull() ?: 0 }
        if (iv[0] > iav[0]) {
            return value
        }
        // This check is reached only when the hours are equal. As in minTime, a full tie returns
        // anotherValue.
        if (iv[0] >= iav[0]) {
            if (iv[1] > iav[1]) {
                return value
            }
        }
        return anotherValue
    }

    fun padTwoDigits(numStr: String): String {
        // Only a single character gets a leading zero, and longer or empty strings are returned
        // unchanged.
        return if (numStr.length == 1) "0$numStr" else numStr
    }
}
