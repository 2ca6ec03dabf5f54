/*
 * Turns JSON argument strings from page bridge calls into picker dialogs for dates, times, single
 * and multiple columns, and regions, and reports each confirm, cancel or failure through
 * PageCore.invokeCallbackHandler under the given callback id. Each show method parses its JSON
 * with defaults, builds PickerItem lists and a default selection, wires cancel and confirm
 * lambdas, then shows the dialog. The object keeps two pieces of shared state. One is a weak
 * reference to the open multi-column dialog, which updateMultiPickerView reads, so updates only
 * take effect between showMultiPickerView and that dialog's cancel or confirm. The other is a
 * region model cache, loaded once and handed out as copies.
 */
package com.syvonix.lib.applet.j.m.h.timepicker

import android.app.Activity
import android.content.Context
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.apiCancelString
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.cover.picker.DateTimePickerDialog
import com.syvonix.lib.applet.cover.picker.MultiPickerDialog
import com.syvonix.lib.applet.modules.cover.picker.dialog.SingleWheelPickerDialog as PickerDialog
import com.syvonix.lib.applet.modules.cover.picker.dialog.RegionPickerDialog
import com.syvonix.lib.applet.modules.cover.picker.dialog.DateTimePickerDialog as TimePickerDialog
import com.syvonix.lib.applet.cover.widget.picker.model.PickerItem
import com.syvonix.lib.applet.page.cover.picker.model.RegionModel
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object PickerHelper {

    /**
     * Set by showMultiPickerView and cleared by that dialog's cancel and confirm lambdas. Because
     * it is weak, a dialog that has been collected reads as null, and updateMultiPickerView then
     * does nothing and sends no callback.
     */
    private var multiPickerRef: WeakReference<MultiPickerDialog>? = null
    /**
     * Parsed region tree cache, assigned only inside loadRegionModels; callers always receive
     * copies, never this list.
     */
    private var regionModels: MutableList<RegionModel>? = null

    /**
     * @param dateTimeJson
     * range.start: 开始日期，如 2019-08-31，默认 1900-01-01
     * range.end: 结束日期，如 2019-08-31，默认 2100-12-31
     * current: 默认选中日期，如 2019-08-31，默认当天
     * fields: 时间粒度，可选值 year（年）、month（年月）、day（年月日）
     * headerText: 标题文字
     *
     * @param successCallbackId
     * 回调 id，选择结果、取消或失败均通过它回调
     */
    fun showDatePickerView(
        activity: Activity,
        dateTimeJson: String?,
        successCallbackId: String?,
        pageCore: PageCore
    ) {
        // A null argument is parsed as an empty object, so every field falls back to its default
        // below.
        val jsonString = dateTimeJson ?: "{}"
        try {
            val data = JSONObject(jsonString)
            val range = data.optJSONObject("range")
            val start = range?.optString("start") ?: ""
            val end = range?.optString("end") ?: ""
            val current = data.optString("current") ?: ""
            val fields = data.optString("fields") ?: ""
            val headerText = data.optString("headerText")

            // 1. 校验日期范围 默认时间
            val yearItems = ArrayList<PickerItem>()
            // Missing parts are padded and the result is checked against the second argument,
            // which matches the KDoc defaults of 1900-01-01 for start and 2100-12-31 for end.
            val startDate = DateUtils.validateDate(DateUtils.padDateParts(start), "1900-01-01")
            val minDateList = startDate.split("-")
            val endDate = DateUtils.validateDate(DateUtils.padDateParts(end), "2100-12-31")
            val maxDateList = endDate.split("-")
            // The default is today, formatted yyyy-MM-dd, when current is absent.
            val defaultDateList = DateUtils.validateDate(
                DateUtils.padDateParts(current),
                SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
            ).let {
                // Clamps the default into [start, end]. For example, with start 2019-01-01, end
                // 2019-12-31 and current 2020-05-05, maxDate keeps 2020-05-05 and minDate reduces
                // it to 2019-12-31.
                DateUtils.minDate(DateUtils.maxDate(it, startDate), endDate).split("-")
            }

            // getOrNull covers a date with fewer than three parts, but toInt throws on a
            // non-numeric part; the catch below turns that into a fail callback.
            val minYear = minDateList.getOrNull(0)?.toInt() ?: 1900
            val minMonth = minDateList.getOrNull(1)?.toInt() ?: 1
            val minDay = minDateList.getOrNull(2)?.toInt() ?: 1
            val maxYear = maxDateList.getOrNull(0)?.toInt() ?: 2100
            val maxMonth = maxDateList.getOrNull(1)?.toInt() ?: 12
            val maxDay = maxDateList.getOrNull(2)?.toInt() ?: 31
            yearItems.addAll(
                DateUtils.buildYearItems(
                    activity,
                    minYear, minMonth, minDay,
                    maxYear, maxMonth, maxDay
                )
            )

            // The dialog receives its default selection as label text with no zero padding. Month
            // 8 becomes "8" plus the fin_time_picker_month string, not "08".
            val curYear = defaultDateList.getOrNull(0)?.toInt() ?: 1900
            val curMonth = defaultDateList.getOrNull(1)?.toInt() ?: 1
            val curDay = defaultDateList.getOrNull(2)?.toInt() ?: 1
            val strYear = "$curYear${activity.getString(R.string.fin_time_picker_year)}"
            val strMouth = "$curMonth${activity.getString(R.string.fin_time_picker_month)}"
            val strDay = "$curDay${activity.getString(R.string.fin_time_picker_day)}"

            val default = Triple<String, String, String>(strYear, strMouth, strDay)

            // 2. 显示选择器并回调结果
            val onCancel: () -> Unit = {
                pageCore.invokeCallbackHandler(
                    successCallbackId,
                    apiCancelString("showDatePickerView")
                )
            }
            // The confirm lambda runs later, when the user picks a value, so it is outside the
            // surrounding try.
            val dialog = DateTimePickerDialog(
                activity,
                yearItems,
                default,
                fields,
                headerText,
                onCancel
            ) { year, month, day ->
                // 将选择的 year month day 添加到 data 中
                val data = apiOk("showDatePickerView")
                // The shape of value follows fields. With year 2019, month 8 and day 5: "year"
                // gives just the padded year, "month" gives 2019-08, and any other value,
                // including "day" or an empty string, gives 2019-08-05.
                data.put(
                    "value", when (fields) {
                        "month" -> "${DateUtils.padTwoDigits(year)}-${DateUtils.padTwoDigits(month)}"
                        "year" -> DateUtils.padTwoDigits(
                            year
                        )
                        else -> "${DateUtils.padTwoDigits(year)}-${DateUtils.padTwoDigits(month)}-${DateUtils.padTwoDigits(
                            day
                        )}"
                    }
                )
                // 调用 JSBridge 回调 data 内容
                pageCore.invokeCallbackHandler(successCallbackId, data.toString())
            }
            dialog.show()
        } catch (e: Exception) {
            // Any parse or construction error before the dialog opens is reported to the page as a
            // showDatePickerView failure.
            e.printStackTrace()
            pageCore.invokeCallbackHandler(successCallbackId, apiFailString("showDatePickerView"))
        }
    }

    /**
     * @param pickerDataJson
     * array: String[]，选项数组
     * current: Number，选中项索引
     * headerText: 标题文字
     * @param successCallbackId
     * 回调 id，确定时回调选中项的 index
     */
    fun showPickerView(context: Context, pickerDataJson: String?, successCallbackId: String?, pageCore: PageCore) {
        val jsonString = pickerDataJson ?: "{}"
        try {
            val data = JSONObject(jsonString)
            val array = data.optJSONArray("array")
            // Without an array nothing is shown and no callback is ever invoked.
            if (array != null) {
                // optInt yields 0 when current is missing or not numeric.
                val selectIndex = data.optInt("current")
                val items = ArrayList<PickerItem>()
                val length = array.length()
                for (index in 0 until length) {
                    // optString stringifies non-string entries, so numeric options still appear as
                    // text.
                    items.add(PickerItem(array.optString(index)))
                }
                val headerText = data.optString("headerText")
                val onCancel: () -> Unit = {
                    pageCore.invokeCallbackHandler(
                        successCallbackId,
                        apiCancelString("showPickerView")
                    )
                }
                val pickerDialog = PickerDialog(
                    context,
                    items,
                    selectIndex,
                    headerText,
                    onCancel
                ) { index ->
                    val data = apiOk("showPickerView")
                    // Only the selected index is returned, not the option text.
                    data.put("index", index)
                    pageCore.invokeCallbackHandler(successCallbackId, data.toString())
                }
                pickerDialog.show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            pageCore.invokeCallbackHandler(successCallbackId, apiFailString("showPickerView"))
        }
    }

    /**
     * @param pickerDataJson
     * level：String，选择级别，默认 region
     * array: String[][]，选项数组
     * current: Array<Number>，各级选中项索引
     * headerText: 标题文字
     * @param successCallbackId
     * 回调 id，确定时回调各级选中项索引 current
     */
    @Throws(IOException::class, JSONException::class)
    fun showRegionPickerView(
        context: Context,
        pickerDataJson: String?,
        successCallbackId: String?,
        pageCore: PageCore
    ) {
        // Unlike the other show methods, this one has no try, so parse and IO errors propagate to
        // the caller, as declared by @Throws.
        val data = JSONObject(pickerDataJson ?: "{}")
        // A missing array or current makes the method return without any callback.
        val array = data.optJSONArray("array") ?: return
        val currentArray = data.optJSONArray("current") ?: return
        val present = data.optString("level", "region")
        val regionPickerModels = loadRegionModels(context)
        // 获取自定义首项名称
        val regionArray = array.optJSONArray(0)
        // A custom first item exists only when the page's first column has more entries than the
        // loaded provinces. For example, 35 entries against 34 provinces means array[0][0] is
        // taken as the name for index 0.
        var name = if ((regionArray?.length() ?: 0) > regionPickerModels.size) {
            array.optJSONArray(0)?.optString(0) ?: ""
        } else {
            ""
        }
        // 如果有自定义首项，则在省、市、区各级插入该项
        if (name.isNotEmpty()) {
            // The custom item is inserted at index 0 of every level, so the page's indices line
            // up. One district and one city instance are shared by all provinces.
            val emptyModel = RegionModel(name, "", "", ArrayList())
            val emptyCityModel = RegionModel.City(name, "", "", ArrayList())
            val emptyAreaModel = RegionModel.City.District(name, "", "")
            emptyCityModel.districts.add(emptyAreaModel)
            emptyModel.cities.add(emptyCityModel)
            // Districts get the custom entry before the custom city is added to each city list.
            // Otherwise that city, which already holds emptyAreaModel, would receive it a second
            // time.
            regionPickerModels.forEach { model ->
                model.cities.forEach {
                    it.districts.add(0, emptyAreaModel)
                }
                model.cities.add(0, emptyCityModel)
            }
            // The custom province is added only after the loop, so the loop does not insert the
            // custom city into its own list again.
            regionPickerModels.add(0, emptyModel)
        }
        // A missing index becomes 0 through optInt.
        val curIndex = Triple<Int, Int, Int>(
            currentArray.optInt(0),
            currentArray.optInt(1),
            currentArray.optInt(2)
        )
        val title = data.optString("headerText")
        // Cancel and confirm are both reported under the API name showMultiPickerView.
        val onCancel: () -> Unit = {
            pageCore.invokeCallbackHandler(
                successCallbackId,
                apiCancelString("showMultiPickerView")
            )
        }
        val dialog = RegionPickerDialog(
            context, present, regionPickerModels, curIndex, title, onCancel
        ) { province, city, area ->
            val responseData = apiOk("showMultiPickerView")
            // Returns [province, city, area] indices, counted after any custom first item was
            // inserted.
            responseData.put("current", JSONArray().put(province).put(city).put(area))
            pageCore.invokeCallbackHandler(successCallbackId, responseData.toString())
        }
        dialog.show()
    }

    /**
     * @param timeJson
     * range.start: 开始时间（时分），如 12:30，默认 00:00
     * range.end: 结束时间（时分），默认 23:59
     * current: 默认选中时间，默认 00:00
     * headerText: 标题文字
     * @param successCallbackId
     * 回调 id，确定时回调 value 字段，格式为 00:00
     */
    fun showTimePickerView(
        context: Context,
        timeJson: String?,
        successCallbackId: String?,
        pageCore: PageCore
    ) {
        val jsonString = timeJson ?: "{}"
         try {
            val data = JSONObject(jsonString)
            val range = data.optJSONObject("range")
            val start = range?.optString("start") ?: ""
            val end = range?.optString("end") ?: ""
            val current = data.optString("current") ?: ""
            val headerText = data.optString("headerText")
            val timeItems = ArrayList<PickerItem>()
            // An absent or invalid start falls back to 00:00 and an absent or invalid end to
            // 23:59, as the KDoc states.
            val startTime = TimeUtils.validateTime(start, "00:00")
            val minTimeArrary =
                startTime.split(":")
            val endTime = TimeUtils.validateTime(end, "23:59")
            val maxTimeArray =
                endTime.split(":")
            // Clamps current into [start, end]. For example, start 09:00, end 18:00 and current
            // 20:15 give 18:00.
            val currentArray = TimeUtils.validateTime(current, "00:00").let { cur ->
                TimeUtils.minTime(TimeUtils.maxTime(cur, startTime), endTime).split(":")
            }
            timeItems.addAll(
                TimeUtils.buildTimeItems(
                    context,
                    minTimeArrary[0].toInt(),
                    minTimeArrary[1].toInt(),
                    maxTimeArray[0].toInt(),
                    maxTimeArray[1].toInt()
                )
            )

            // Labels are unpadded, so 09 becomes "9" plus the hour suffix, matching how the date
            // picker builds its labels.
            val strHour = "${currentArray[0].toInt()}${context.getString(R.string.fin_time_picker_hour)}"
            val strMinute = "${currentArray[1].toInt()}${context.getString(R.string.fin_time_picker_minute)}"
            val default = Pair(strHour, strMinute)

            // Cancel, confirm and failure for the time picker are all reported under the API name
            // showDatePickerView.
            val onCancel: () -> Unit = {
                pageCore.invokeCallbackHandler(
                    successCallbackId,
                    apiCancelString("showDatePickerView")
                )
            }
             //保证返回数据包含前置 ‘0’，符合 ’00:00‘格式
            val dialog = TimePickerDialog(
                context,
                timeItems,
                default,
                headerText,
                onCancel
            ) { hour, minute ->
                // 将选择的 hour minute 添加到 data 中
                val data = apiOk("showDatePickerView")
                // Pads each part, so hour 9 and minute 5 are reported as 09:05.
                data.put("value", "${TimeUtils.padTwoDigits(hour)}:${TimeUtils.padTwoDigits(minute)}")
                pageCore.invokeCallbackHandler(successCallbackId, data.toString())
            }
            dialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
            pageCore.invokeCallbackHandler(successCallbackId, apiFailString("showDatePickerView"))
        }
    }

    /**
     * @param infoJson
     * column: Number，列的序号，从左到右，且从 0 开始
     * array: Array<string>，该列的选项数组
     * current: Number，选中项索引
     * @param successCallbackId
     * 回调 id，更新成功或失败时回调
     */
    fun updateMultiPickerView(
            context: Context,
            infoJson: String?,
            successCallbackId: String?,
            pageCore: PageCore
    ) {
        try {
            // No open multi-column dialog means the call returns without any callback.
            val dialog = multiPickerRef?.get()
            if (dialog != null) {
                val data = JSONObject(infoJson ?: "{}")
                val array = data.optJSONArray("array")
                // A missing array also ends the call silently; only a completed update or an
                // exception answers the page.
                if (array != null) {
                    // Both column and current default to 0 through optInt.
                    val column = data.optInt("column")
                    val current = data.optInt("current")
                    val items = ArrayList<PickerItem>()
                    val length = array.length()
                    for (index in 0 until length) {
                        items.add(PickerItem(array.optString(index)))
                    }
                    // Replaces the options of one column in the open dialog, typically in response
                    // to an onMultiPickerViewChange event.
                    dialog.updateColumn(column, current, items)
                    pageCore.invokeCallbackHandler(successCallbackId, apiOkString("updateMultiPickerView"))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            pageCore.invokeCallbackHandler(successCallbackId, apiFailString("updateMultiPickerView"))
        }
    }

    /**
     * @param pickerDataJson
     * array: string[][]，选项数组
     * current: number[]，选中的选项索引，如 [1,1]
     * headerText: 标题文字
     * @param successCallbackId
     * 回调 id，确定时回调各列选中项索引；列变化时发送 onMultiPickerViewChange 事件
     */
    fun showMultiPickerView(
            context: Context,
            pickerDataJson: String?,
            successCallbackId: String?,
            pageCore: PageCore
    ) {
        val jsonString = pickerDataJson ?: "{}"
        try {
            val data = JSONObject(jsonString)
            val array = data.optJSONArray("array")
            if (array != null) {
                val currentArray = data.optJSONArray("current")
                // Both array and current are required; if either is missing, nothing is shown and
                // no callback is sent.
                if (currentArray != null) {
                    // convert data
                    val columns = ArrayList<List<PickerItem>>()
                    val columnsLength = array.length()
                    for (column in 0 until columnsLength) {
                        // A column entry that is not an array becomes an empty column instead of
                        // failing.
                        val rowsArray = array.optJSONArray(column) ?: JSONArray()
                        val rows = ArrayList<PickerItem>()
                        rowsArray.let {
                            val rowsLength = rowsArray.length()
                            for (row in 0 until rowsLength) {
                                rows.add(PickerItem(rowsArray.optString(row)))
                            }
                        }
                        columns.add(rows)
                    }
                    val currentIndex = ArrayList<Int>()
                    (0 until columns.size).forEach { index -> currentIndex.add(currentArray.optInt(index)) }
                    val headerText = data.optString("headerText")
                    // Column changes go to the page as an onMultiPickerViewChange event, not
                    // through the callback id, so the page can answer with updateMultiPickerView.
                    val onChange: (Int, Int) -> Unit = { column, index ->
                        val dataJson = apiOk("onMultiPickerViewChange")
                        dataJson.put("column", column)
                        dataJson.put("current", index)
                        pageCore.sendToPageJSBridge("onMultiPickerViewChange", dataJson.toString())
                    }
                    // Clearing the reference ends the window in which updateMultiPickerView can
                    // reach this dialog.
                    val onCancel: () -> Unit = {
                        multiPickerRef = null
                        pageCore.invokeCallbackHandler(
                            successCallbackId,
                            apiCancelString("showMultiPickerView")
                        )
                    }
                    val onConfirm: (JSONArray) -> Unit = {
                        multiPickerRef = null
                        val dataJson = apiOk("showMultiPickerView")
                        dataJson.put("current", it)
                        pageCore.invokeCallbackHandler(successCallbackId, dataJson.toString())
                    }
                    // Only this weak reference holds the new dialog here; show() is called through
                    // it on the next line.
                    multiPickerRef = WeakReference(
                        MultiPickerDialog(
                            context,
                            columns,
                            currentIndex,
                            headerText,
                            onChange,
                            onCancel,
                            onConfirm
                        )
                    )
                    multiPickerRef?.get()?.show()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            pageCore.invokeCallbackHandler(successCallbackId, apiFailString("showMultiPickerView"))
        }
    }

    /**
     * @param infoJson
     * type：为 json 时以 JSON 形式返回地区数据
     *
     * @return
     * 地区数据（每行一项：名称 编码 附加信息）或 JSON，以及对应的类型
     */
    @Throws(IOException::class)
    fun buildRegionPickerData(context: Context, infoJson: String?): Pair<String, String> {
        // An empty or unparseable argument is treated as null and selects the text format.
        val data = try {
            if (infoJson.isNullOrEmpty()) null else JSONObject(infoJson)
        } catch (e: Exception) {
            null
        }
        // The JSON form serializes a fresh copy of the models and tags the result with type
        // "json".
        return if (data != null && data.optString("type") == "json") {
            gSon.toJson(loadRegionModels(context)) to "json"
        } else {
            val regionPickerModels = loadRegionModels(context)
            val regionDataSource = StringBuilder()
            // Writes one line per province, then its cities, each followed by its districts, depth
            // first, as "name code extra".
            regionPickerModels.forEach { model ->
                // 省
                regionDataSource.append("${model.name} ${model.code} ${model.extra}\n")
                model.cities.forEach { city ->
                    // 市
                    regionDataSource.append("${city.name} ${city.code} ${city.extra}\n")
                    city.districts.forEach { area ->
                        // 区
                        regionDataSource.append("${area.name} ${area.code} ${area.extra}\n")
                    }
                }
            }
            // Drops only the trailing newline left by the last entry.
            if (regionDataSource.last() == '\n') {
                regionDataSource.deleteCharAt(regionDataSource.length - 1)
            }
            // An empty type string marks the text format.
            regionDataSource.toString() to ""
        }
    }

    /**
     * Loads the cache on first use: the configured file if one is set and readable, otherwise the
     * bundled asset. Because the field is assigned only after a successful read, an IOException
     * from the asset leaves it null, and a later call tries again.
     */
    @Throws(IOException::class)
    private fun loadRegionModels(context: Context): MutableList<RegionModel> {
        if (regionModels == null) {
            regionModels = readRegionFromConfig() ?: readRegionAsset(context)
        }

        // Each call builds a new outer list from copy() of every cached entry, with new city and
        // district lists, so a caller adding or removing entries at any level never changes
        // regionModels.
        return regionModels!!.map {
            // The district objects themselves are still shared with the cache; only the lists and
            // the province and city entries are new.
            it.copy(cities = ArrayList(it.cities.map { city -> city.copy(districts = ArrayList(city.districts)) }))
        }.toMutableList()
    }

    @Throws(IOException::class)
    private fun readRegionAsset(ctx: Context): MutableList<RegionModel> {
        // Reads the whole asset and decodes it as UTF-8 before Gson parses it into the model tree.
        val json = ctx.assets.open("picker/region.json").use { it.readBytes() }.toString(Charsets.UTF_8)
        val type = object : TypeToken<MutableList<RegionModel>>() {}.type
        return gSon.fromJson<MutableList<RegionModel>>(json, type)
    }

    /**
     * Returns null when no path is configured or when reading or parsing fails; failures are
     * logged as warnings, and the caller then falls back to the asset.
     */
    private fun readRegionFromConfig(): MutableList<RegionModel>? {
        return try {
            if (FinAppEnv.finAppConfig.pickerRegionPath.isNullOrEmpty()) {
                null
            } else {
                val json = File(FinAppEnv.finAppConfig.pickerRegionPath).readText()
                val type = object : TypeToken<MutableList<RegionModel>>() {}.type
                gSon.fromJson<MutableList<RegionModel>>(json, type)
            }
        } catch (e: Exception) {
            FLog.w("PickerHelper", null, e)
            null
        }
    }
}
