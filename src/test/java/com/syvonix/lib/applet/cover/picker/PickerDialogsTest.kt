/*
 * Drives the picker dialogs directly on a plain Robolectric Activity. Each dialog gets its items,
 * a starting choice, a title and cancel and confirm lambdas, and each lambda appends to a list
 * whose exact contents and order are then asserted. click presses a button by id and idles the
 * main looper, so callbacks and dismissal have run before the checks. The last test instead sends
 * the page's picker calls through a BridgeHost, finds the dialog each call opened with
 * ShadowDialog and reads the answer the page got with pageAnswer.
 */
package com.syvonix.lib.applet.cover.picker

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.ScriptLog
import com.syvonix.lib.applet.api.BridgeHost
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.cover.widget.picker.model.PickerItem
import com.syvonix.lib.applet.externallib.picker.LinkagePickerView
import com.syvonix.lib.applet.externallib.wheel.WheelView
import com.syvonix.lib.applet.j.m.h.timepicker.DateUtils
import com.syvonix.lib.applet.j.m.h.timepicker.TimeUtils
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.cover.picker.dialog.RegionPickerDialog
import com.syvonix.lib.applet.modules.cover.picker.dialog.SingleWheelPickerDialog
import com.syvonix.lib.applet.page.cover.picker.model.RegionModel
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowDialog
import com.syvonix.lib.applet.modules.cover.picker.dialog.DateTimePickerDialog as TimePickerDialog

/**
 * The bottom picker dialogs the page's picker APIs show (through PickerHelper, from the page's calls):
 * date, multi-column, single-wheel and time; confirm reports the choice, cancel says so.
 */
@RunWith(RobolectricTestRunner::class)
class PickerDialogsTest {
    /**
     * Built again for each test in setUp; each dialog under test is shown over it.
     */
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        // The global FinAppConfig is replaced before the activity is built, so no config from an
        // earlier test carries over.
        FinAppEnv.finAppConfig = FinAppConfig()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    private fun click(dialog: android.app.Dialog, id: Int) {
        dialog.findViewById<Button>(id).performClick()
        // Idling after the click runs anything the button posted, so the callbacks and the
        // dismissal have happened before the caller asserts.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun theDatePickerStartsOnTheGivenDayAndReportsTheChosenOne() {
        val chosen = mutableListOf<String>()
        // Year items run from 2020-03-15 to 2021-12-31.
        val items = DateUtils.buildYearItems(activity, 2020, 3, 15, 2021, 12, 31)
        // Day mode starts on the strings for 2021, 2 and 5; the confirm callback gets them back as
        // the numbers 2021, 2 and 5, without the characters that follow the numbers in the
        // strings.
        val dialog = DateTimePickerDialog(activity, items, Triple("2021年", "2月", "5日"), "day", "Date",
            { chosen.add("cancel") }) { y: Any?, m: Any?, d: Any? -> chosen.add("$y-$m-$d") }
        dialog.show()
        val lpv = dialog.findViewById<LinkagePickerView>(R.id.lpv)
        // Position 1 on the year wheel is the second year, 2021, because the items begin with
        // 2020.
        assertEquals(1, lpv.linkage1WheelView.selectedPosition)
        click(dialog, R.id.btnConfirm)
        assertEquals(listOf("2021-2-5"), chosen)
        assertFalse(dialog.isShowing)

        // a month picker shows two wheels; the first year's months start at its first month
        val years = DateTimePickerDialog(activity, items, Triple("2020年", "5月", "1日"), "month", "", null, null)
        // Month mode with an empty title and null callbacks; the range starts in March 2020.
        years.show()
        val wheels = years.findViewById<LinkagePickerView>(R.id.lpv)
        assertEquals(View.GONE, wheels.linkage3WheelView.visibility)
        assertEquals(View.GONE, years.findViewById<LinearLayout>(R.id.llTitle).visibility)
        // The second wheel starts on month 5 of the starting year, 2020.
        assertEquals("5月", (wheels.linkage2SelectedItem as PickerItem).value)
        wheels.linkage1WheelView.setSelectedPosition(0)
        wheels.linkage2WheelView.setSelectedPosition(0)
        // After selecting the first year, 2020, and its first month, the value is month 3, because
        // the range begins in March 2020.
        assertEquals("3月", (wheels.linkage2SelectedItem as PickerItem).value)
        // With a null cancel callback, cancel still dismisses the dialog.
        click(years, R.id.btnCancel)
        assertFalse(years.isShowing)
    }

    @Test
    fun theMultiPickerReportsEachChangeAndAllColumnsOnConfirm() {
        val events = mutableListOf<String>()
        // Two columns, of three and two items.
        val columns = listOf(listOf(PickerItem("a"), PickerItem("b"), PickerItem("c")), listOf(PickerItem("x"), PickerItem("y")))
        // The dialog starts on [2, 0], that is c and x; the select callback gets a column and a
        // position, and confirm gets a JSONArray of one index per column.
        val dialog = MultiPickerDialog(activity, columns, listOf(2, 0), "Pick",
            { column: Any?, position: Any? -> events.add("select $column $position") }, { events.add("cancel") }) { indexes: Any? ->
            events.add("confirm " + (indexes as JSONArray))
        }
        dialog.show()
        val wheelsRow = dialog.findViewById<LinearLayout>(R.id.llWv)
        // One wheel per column is added to the row.
        assertEquals(2, wheelsRow.childCount)
        (wheelsRow.getChildAt(1) as WheelView).setSelectedPosition(1)
        // Replacing column 0 with d and e and selecting index 1 records no select event; only the
        // user's move on column 1, at position 1, does.
        dialog.updateColumn(0, 1, listOf(PickerItem("d"), PickerItem("e")))
        click(dialog, R.id.btnConfirm)
        // The confirmed indexes are [1, 1]: e from the replaced column 0 and y from column 1.
        assertEquals(listOf("select 1 1", "confirm [1,1]"), events)

        // With a null title and null select and confirm callbacks, only the cancel lambda can
        // record anything.
        val cancelled = MultiPickerDialog(activity, columns, listOf(0, 0), null, null, { events.add("cancel") }, null)
        cancelled.show()
        click(cancelled, R.id.btnCancel)
        assertEquals("cancel", events.last())
    }

    @Test
    fun theSingleWheelAndTimePickersReportTheirChoice() {
        val answers = mutableListOf<String>()
        // Confirming without moving the wheel reports the starting index, 2.
        val single = SingleWheelPickerDialog(activity, listOf(PickerItem("a"), PickerItem("b"), PickerItem("c")), 2, "One",
            { answers.add("cancel") }) { index: Any? -> answers.add("index $index") }
        single.show()
        click(single, R.id.btnConfirm)

        // Time items run from 08:30 to 10:15; the dialog starts at hour 9, minute 45 and reports
        // 9:45.
        val hours = TimeUtils.buildTimeItems(activity, 8, 30, 10, 15)
        val time = TimePickerDialog(activity, hours, Pair("9时", "45分"), "Time", { answers.add("cancel") }) { h: Any?, m: Any? ->
            answers.add("time $h:$m")
        }
        time.show()
        click(time, R.id.btnConfirm)
        assertEquals(listOf("index 2", "time 9:45"), answers)
    }

    @Test
    fun theRegionPickerStartsOnTheGivenPlaceAndShowsTheLevelsAsked() {
        // Builds a city whose name is also its code, and makes each named district the same way.
        fun city(name: String, vararg districts: String) =
            RegionModel.City(name, name, "", districts.map { RegionModel.City.District(it, it, "") }.toMutableList())
        // Province A has one city with two districts; province B has B1 with one district and B2
        // with three.
        val regions = listOf(
            RegionModel("A", "1", "", mutableListOf(city("A1", "a11", "a12"))),
            RegionModel("B", "2", "", mutableListOf(city("B1", "b11"), city("B2", "b21", "b22", "b23")))
        )
        val answers = mutableListOf<String>()
        // The start (1, 1, 2) picks province B, city B2 and district index 2, which is b23;
        // confirm reports the same three indexes.
        val dialog = RegionPickerDialog(activity, "region", regions, Triple(1, 1, 2), "Where", { answers.add("cancel") }) { p: Any?, c: Any?, a: Any? ->
            answers.add("$p $c $a")
        }
        dialog.show()
        val lpv = dialog.findViewById<LinkagePickerView>(R.id.lpv)
        assertEquals("b23", (lpv.linkage3SelectedItem as RegionModel.City.District).name)
        click(dialog, R.id.btnConfirm)

        // At "city" level the district wheel is hidden; this dialog is cancelled, so answers ends
        // with "cancel".
        val cities = RegionPickerDialog(activity, "city", regions, Triple(0, 0, 0), null, { answers.add("cancel") }, null)
        cities.show()
        assertEquals(View.GONE, cities.findViewById<LinkagePickerView>(R.id.lpv).linkage3WheelView.visibility)
        click(cities, R.id.btnCancel)
        assertEquals(listOf("1 1 2", "cancel"), answers)
    }

    @Test
    @Config(shadows = [ScriptLog::class])
    fun thePagesPickerCallsShowTheDialogsAndAnswerTheChoiceCancelOrFailure() {
        // a launched applet's page (behind the sdk-key check), its calls played at its web view
        val host = BridgeHost()
        // The finally block closes the host even when an assertion fails.
        try {
            // a date outside the range starts on the range's end; month fields give year-month
            val date = host.startPage("showDatePickerView", """{"range":{"start":"2020-03-15","end":"2021-12-31"},"current":"2030-01-01","fields":"month"}""")
            click(ShadowDialog.getLatestDialog(), R.id.btnConfirm)
            assertEquals("{\"errMsg\":\"showDatePickerView:ok\",\"value\":\"2021-12\"}", host.pageAnswer(date))

            val time = host.startPage("showTimePickerView", """{"range":{"start":"08:30","end":"10:15"},"current":"07:00"}""")
            click(ShadowDialog.getLatestDialog(), R.id.btnConfirm)
            // A current time of 07:00 is before the 08:30 start, so confirming without a move
            // reports 08:30.
            assertEquals("{\"errMsg\":\"showDatePickerView:ok\",\"value\":\"08:30\"}", host.pageAnswer(time))
            val single = host.startPage("showPickerView", """{"array":["a","b"],"current":1}""")
            // Cancelling the dialog itself, not pressing its button, still answers the page with
            // cancel.
            ShadowDialog.getLatestDialog().cancel()
            assertEquals("{\"errMsg\":\"showPickerView:cancel\"}", host.pageAnswer(single))
            // a page's bad arguments fail
            assertEquals("{\"errMsg\":\"showDatePickerView:fail\"}", host.pageAnswer(host.startPage("showDatePickerView", "{bad")))

            // a region column longer than the provinces puts its first name first on every level
            val regions = host.startPage("showRegionPickerView", """{"array":[["All","a","b","c"]],"current":[0,0,0]}""")
            // The array's single column has four names, more than the provinces; its first name,
            // "All", becomes the first province.
            val region = ShadowDialog.getLatestDialog()
            assertEquals("All", (region.findViewById<LinkagePickerView>(R.id.lpv).linkage1SelectedItem as RegionModel).name)
            click(region, R.id.btnConfirm)
            assertEquals("{\"errMsg\":\"showMultiPickerView:ok\",\"current\":[0,0,0]}", host.pageAnswer(regions))
            // opened again, the first real city and district follow the first name once, as before
            host.startPage("showRegionPickerView", """{"array":[["All","a","b","c"]],"current":[1,1,1]}""")
            val again = ShadowDialog.getLatestDialog().findViewById<LinkagePickerView>(R.id.lpv)
            assertEquals("东城区", (again.linkage3SelectedItem as RegionModel.City.District).name)
        } finally {
            host.close()
        }
    }
}
