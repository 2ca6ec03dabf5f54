/*
 * Checks the helpers that the date and time pickers build their wheels from. TimeUtils makes hour
 * items whose minute children are clipped to a start and an end time. DateUtils makes year items
 * with month and day children and marks their start and end indices. Both validate strings and
 * clamp a default with max and then min. The last test changes the FinAppConfig locale to show
 * that labels keep their Chinese unit suffixes only under Chinese.
 */
package com.syvonix.lib.applet.picker;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import org.robolectric.RuntimeEnvironment;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.cover.widget.picker.model.PickerItem;
import com.syvonix.lib.applet.j.m.h.timepicker.DateUtils;
import com.syvonix.lib.applet.j.m.h.timepicker.TimeUtils;
import com.syvonix.lib.applet.main.FinAppEnv;
import com.syvonix.lib.applet.picker.adapter.ActivityLabelAdapter;
import java.util.List;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The range rules the date and time pickers build their wheels from. */
@RunWith(RobolectricTestRunner.class)
public class PickerRangeRulesTest {
    private final Application ctx = RuntimeEnvironment.getApplication();

    @Test
    public void timeWheelsKeepTheRangeAndTheDefaultInsideIt() {
        // From 9:30 to 11:15 the hours are 9, 10 and 11. Hour 9 keeps minutes 30 to 59 (30 items),
        // hour 10 keeps all 60, and hour 11 keeps minutes 0 to 15 (16 items).
        List<PickerItem> hours = TimeUtils.INSTANCE.buildTimeItems(ctx, 9, 30, 11, 15);
        assertEquals(3, hours.size());
        assertEquals("9时", hours.get(0).getValue());
        assertEquals(30, hours.get(0).getChildren().size());
        assertEquals("30分", hours.get(0).getChildren().get(0).getValue());
        assertEquals(60, hours.get(1).getChildren().size());
        assertEquals(16, hours.get(2).getChildren().size());

        // "24:00" falls back to the default, while the unpadded "7:5" comes back as given, and
        // padding is done separately by padTwoDigits.
        assertEquals("00:00", TimeUtils.INSTANCE.validateTime("24:00", "00:00"));
        assertEquals("7:5", TimeUtils.INSTANCE.validateTime("7:5", "00:00"));
        // a default before the start goes to the start, one after the end to the end
        assertEquals("09:30", TimeUtils.INSTANCE.minTime(TimeUtils.INSTANCE.maxTime("08:00", "09:30"), "11:15"));
        assertEquals("11:15", TimeUtils.INSTANCE.minTime(TimeUtils.INSTANCE.maxTime("12:00", "09:30"), "11:15"));
        assertEquals("09", TimeUtils.INSTANCE.padTwoDigits("9"));
    }

    @Test
    public void dateWheelsMarkTheSelectableMonthsAndDays() {
        // For 2020-03-15 to 2021-02-10, 2020 spans month indices 2 to 11 and its March days start
        // at index 14, which is day 15. February has 29 days in 2020 and 28 in 2021, and 2021 ends
        // at month index 1 with its February days ending at index 9, which is day 10.
        List<PickerItem> years = DateUtils.INSTANCE.buildYearItems(ctx, 2020, 3, 15, 2021, 2, 10);
        assertEquals(2, years.size());
        PickerItem y2020 = years.get(0);
        assertEquals(2, y2020.getStartIndex());
        assertEquals(11, y2020.getEndIndex());
        assertEquals(12, y2020.getChildren().size());
        assertEquals(29, y2020.getChildren().get(1).getChildren().size());
        assertEquals(14, y2020.getChildren().get(2).getStartIndex());
        PickerItem y2021 = years.get(1);
        assertEquals(1, y2021.getEndIndex());
        assertEquals(28, y2021.getChildren().get(1).getChildren().size());
        assertEquals(9, y2021.getChildren().get(1).getEndIndex());

        // only dates that read back the same pass; the helper pads month and day first
        assertEquals("1900-01-01", DateUtils.INSTANCE.validateDate("2020-5-6", "1900-01-01"));
        assertEquals("2020-05-06", DateUtils.INSTANCE.validateDate(DateUtils.INSTANCE.padDateParts("2020-5-6"), "1900-01-01"));
        assertEquals("1900-01-01", DateUtils.INSTANCE.validateDate("2020-13-01", "1900-01-01"));
        // A bare year passes unchanged.
        assertEquals("2019", DateUtils.INSTANCE.validateDate("2019", "1900-01-01"));
        // The start is applied with maxDate and then the end with minDate, so 1999-05-05 rises to
        // 2020-01-01 and 2040-05-05 drops to 2030-12-31.
        assertEquals("2020-01-01", DateUtils.INSTANCE.minDate(DateUtils.INSTANCE.maxDate("1999-05-05", "2020-01-01"), "2030-12-31"));
        assertEquals("2030-12-31", DateUtils.INSTANCE.minDate(DateUtils.INSTANCE.maxDate("2040-05-05", "2020-01-01"), "2030-12-31"));
    }

    @Test
    public void labelsLoseTheChineseUnitsOnlyOutsideChinese() {
        // The locale is read from the global FinAppConfig, so a config is installed when the env
        // is not yet initialised. The locale is set back to null at the end so that later tests
        // see no locale set.
        if (!FinAppEnv.isInit()) FinAppEnv.setFinAppConfig(new FinAppConfig());
        FinAppConfig config = FinAppEnv.getFinAppConfig();
        assertEquals("9时", TimeUtils.INSTANCE.localizeTime("9时"));
        config.setLocale(Locale.ENGLISH);
        assertEquals("9", TimeUtils.INSTANCE.localizeTime("9时"));
        assertEquals("30", TimeUtils.INSTANCE.localizeTime("30分"));
        // The adapter is built on a set-up activity. Under English it turns "8月" into "Aug" and
        // drops the year and day suffixes.
        ActivityLabelAdapter dateLabels = new ActivityLabelAdapter(Robolectric.setupActivity(Activity.class));
        assertEquals("2019", dateLabels.formatText(new PickerItem("2019年")));
        assertEquals("Aug", dateLabels.formatText(new PickerItem("8月")));
        assertEquals("31", dateLabels.formatText(new PickerItem("31日")));
        config.setLocale(Locale.CHINA);
        assertEquals("30分", TimeUtils.INSTANCE.localizeTime("30分"));
        assertEquals("8月", dateLabels.formatText(new PickerItem("8月")));
        config.setLocale(null);
    }
}
