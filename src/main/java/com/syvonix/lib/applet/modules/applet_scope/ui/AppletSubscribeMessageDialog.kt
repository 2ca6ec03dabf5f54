/*
 * Shows a non-cancelable dialog anchored to the bottom of the screen, in which the user grants or
 * refuses message subscriptions for up to three templates, and returns the outcome through
 * AppletSubscribeDialogCallback. onCreate first sorts tmplList into showTmpList, the rows on
 * screen, and finalTmpAuthList, everything reported back, and then binds rows, colours and
 * buttons. Tapping a row slides a ViewSwitcher to a second page whose RecyclerView lists that
 * template's channels. Each toggle writes channelStatus straight into currentTemplateInfo, and the
 * back arrow recomputes that row's accept or reject summary. Allow or deny stamps every shown
 * template, hands finalTmpAuthList to the callback and dismisses, and the dialog also dismisses
 * itself when the host activity reaches ON_DESTROY.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import android.app.Dialog
import android.content.res.ColorStateList
import android.content.res.Configuration.ORIENTATION_LANDSCAPE
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ViewSwitcher

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.lifecycle.LifecycleExtKt.getLifecycleRegistry
import com.syvonix.lib.applet.modules.applet_scope.adapter.AppletNoticeChannelRVAdapter
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletSubscribeDialogCallback
import com.syvonix.lib.applet.modules.ext.dpToPx
import com.syvonix.lib.applet.modules.ext.dpToPxFloat
import com.syvonix.lib.applet.modules.ext.fullScreenOnBySystemUiFlags
import com.syvonix.lib.applet.modules.ext.nullToEmpty
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.ext.setStatusBarTransparent
import com.syvonix.lib.applet.modules.imageloader.loadImage
import com.syvonix.lib.applet.rest.model.TemplateChannelAuthInfo
import com.syvonix.lib.applet.rest.model.TemplateChannelInfo
import com.syvonix.lib.applet.rest.model.TemplateInfo
import com.syvonix.lib.applet.utils.ThemeModeUtil
import com.syvonix.lib.applet.widget.OrientationListenLayout

/**
 * Templates from tmplList are changed in place (authResult, authTipText, authorizationType,
 * channel statuses), and those same objects are what the callback receives.
 */
internal class AppletSubscribeMessageDialog(
    private val activity: FragmentActivity,
    //包含小程序名称、头像
    private val finAppInfo: FinAppInfo,
    //需要弹窗展示的模板列表
    private val tmplList: List<TemplateInfo>,
    private val finAppConfig: FinAppConfig,
    private val callback: AppletSubscribeDialogCallback
) : Dialog(activity, R.style.FinCommonDialogTheme) {

    //系统深色模式
    private val systemDarkMode by lazy {
        // Read once, at first use in onCreate, so a theme change while the dialog is open does not
        // recolour it.
        ThemeModeUtil.getCurrentThemeMode(activity) == "dark"
    }
    //已展示的模板标题，用于去重
    private val showTmpTitleMap = mutableMapOf<String, String>()
    //需要展示的模板列表
    private val showTmpList = mutableListOf<TemplateInfo>()
    //最终回调的授权结果列表
    private val finalTmpAuthList = mutableListOf<TemplateInfo>()
    //通知方式列表
    private val channelItems = mutableListOf<TemplateChannelAuthInfo>()

    /**
     * Assigned in onCreate before the row click listeners exist; gotoSecondSwitcher, the only user
     * here, is reached only through those listeners.
     */
    private lateinit var channelRVAdapter: AppletNoticeChannelRVAdapter
    /**
     * Non-null only while the channel page is open: gotoSecondSwitcher sets it and
     * handleNoticeAuthResult clears it. The adapter toggle callback dereferences it with !!, so it
     * relies on that window.
     */
    private var currentTemplateInfo: TemplateInfo? = null

    /**
     * Created lazily so that onStart and onStop add and remove the same instance.
     */
    private val lifecycleObserver by lazy {
        object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            fun onDestroy() {
                // The user cannot cancel this dialog, so this is the only way it closes without a
                // button press when the activity goes away.
                dismiss()
            }
        }
    }

    /**
     * Called by the root layout's orientation listener and again whenever the window regains
     * focus, so the layout matches the current orientation both after rotation and on first
     * display.
     */
    private fun onOrientationChanged(orientation: Int) {
        if (orientation == ORIENTATION_LANDSCAPE) {
            // 将对话框全屏展示
            window?.run {
                fullScreenOnBySystemUiFlags(null, -1)
            }
            //横屏时固定按钮宽度，防止Button宽度铺满屏幕
            findViewById<Button>(R.id.finBtnDeny).run {
                (layoutParams as LinearLayout.LayoutParams).apply {
                    this.weight = 0f
                    // Weight 0 with an explicit 200 dp width keeps both buttons at a fixed size
                    // side by side instead of splitting the wide landscape row.
                    this.width = dpToPx(this@AppletSubscribeMessageDialog.context, 200f)
                }
                this.requestLayout()
            }

            findViewById<Button>(R.id.finBtnAllow).run {
                (layoutParams as LinearLayout.LayoutParams).apply {
                    this.weight = 0f
                    this.width = dpToPx(this@AppletSubscribeMessageDialog.context, 200f)
                }
                this.requestLayout()
            }
        } else {
            window?.run {
                setStatusBarTransparent(null, -1, false)
            }
            findViewById<Button>(R.id.finBtnDeny).run {
                (layoutParams as LinearLayout.LayoutParams).apply {
                    // Width 0 with weight 1 makes the two buttons share the portrait row equally.
                    this.weight = 1f
                    this.width = 0
                }
                this.requestLayout()
            }

            findViewById<Button>(R.id.finBtnAllow).run {
                (layoutParams as LinearLayout.LayoutParams).apply {
                    this.weight = 1f
                    this.width = 0
                }
                this.requestLayout()
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        // The content view must be set before any of the findViewById calls below.
        setContentView(R.layout.fin_applet_subscribe_message_dialog)
        // 点击空白区域或按返回键不退出
        setCancelable(false)
        setCanceledOnTouchOutside(false)

        findViewById<OrientationListenLayout>(R.id.root).setOnOrientationChangedListener(object : OrientationListenLayout.OrientationListener {
            override fun onOrientationChanged(orientation: Int) {
                this@AppletSubscribeMessageDialog.onOrientationChanged(orientation)

            }
        })

        //初始化权限列表数据
        handleTemplateList()
        //初始化弹窗权限view
        findViewById<RecyclerView>(R.id.rvNotificationPermissions).run {
            // handleTemplateList has already run by this point, so showTmpList is filled before
            // the visibility and click wiring below reads it.
            layoutManager = LinearLayoutManager(this@AppletSubscribeMessageDialog.context)
            // Toggle callback: maps the checkbox to channelStatus 1 for checked or 2 for unchecked
            // on each channel of the open template whose channelCode matches. The items in
            // channelItems are separate objects, so this write-back is what records the choice.
            channelRVAdapter =
                AppletNoticeChannelRVAdapter(channelItems) { channelItem, checked ->
                    currentTemplateInfo!!.channels.forEach {
                        if (it.channelCode == channelItem.channelCode) {
                            it.channelStatus = if(checked) 1 else 2
                        }
                    }
                }
            adapter = channelRVAdapter
        }

        // Sizes and colours come from authViewConfig. Only the allow button gets the extra
        // disabled layer (transparent = true), because it is disabled while no row is accepted.
        findViewById<TextView>(R.id.finTvTitle).textSize = authViewConfig.appletNameTextSize
        findViewById<TextView>(R.id.finTvApply).textSize = authViewConfig.appletNameTextSize
        findViewById<TextView>(R.id.finTvSubTitle).textSize = authViewConfig.authorizeTitleTextSize
        findViewById<TextView>(R.id.finTvTemplateTitle1).textSize = authViewConfig.authorizeTitleTextSize
        findViewById<TextView>(R.id.finTvTemplateTitle2).textSize = authViewConfig.authorizeTitleTextSize
        findViewById<TextView>(R.id.finTvTemplateTitle3).textSize = authViewConfig.authorizeTitleTextSize
        if (systemDarkMode) {
            findViewById<TextView>(R.id.finTvTitle).setTextColor(authViewConfig.appletNameDarkColor)
            findViewById<TextView>(R.id.finTvApply).setTextColor(authViewConfig.appletNameDarkColor)
            findViewById<TextView>(R.id.finTvSubTitle).setTextColor(authViewConfig.authorizeTitleDarkColor)
            findViewById<TextView>(R.id.finTvTemplateTitle1).setTextColor(authViewConfig.authorizeTitleDarkColor)
            findViewById<TextView>(R.id.finTvTemplateTitle2).setTextColor(authViewConfig.authorizeTitleDarkColor)
            findViewById<TextView>(R.id.finTvTemplateTitle3).setTextColor(authViewConfig.authorizeTitleDarkColor)
            findViewById<Button>(R.id.finBtnDeny).setTextColor(getButtonTextColor(authViewConfig.rejectButtonDarkConfig))
            findViewById<Button>(R.id.finBtnDeny).background = getButtonBackground(authViewConfig.rejectButtonDarkConfig)
            findViewById<Button>(R.id.finBtnAllow).setTextColor(getButtonTextColor(authViewConfig.allowButtonDarkConfig))
            val drawable = getButtonBackground(authViewConfig.allowButtonDarkConfig, true)
            findViewById<Button>(R.id.finBtnAllow).background = drawable
        } else {
            findViewById<TextView>(R.id.finTvTitle).setTextColor(authViewConfig.appletNameLightColor)
            findViewById<TextView>(R.id.finTvApply).setTextColor(authViewConfig.appletNameLightColor)
            findViewById<TextView>(R.id.finTvSubTitle).setTextColor(authViewConfig.authorizeTitleLightColor)
            findViewById<TextView>(R.id.finTvTemplateTitle1).setTextColor(authViewConfig.authorizeTitleLightColor)
            findViewById<TextView>(R.id.finTvTemplateTitle2).setTextColor(authViewConfig.authorizeTitleLightColor)
            findViewById<TextView>(R.id.finTvTemplateTitle3).setTextColor(authViewConfig.authorizeTitleLightColor)
            findViewById<Button>(R.id.finBtnDeny).setTextColor(getButtonTextColor(authViewConfig.rejectButtonLightConfig))
            findViewById<Button>(R.id.finBtnDeny).background = getButtonBackground(authViewConfig.rejectButtonLightConfig)
            findViewById<Button>(R.id.finBtnAllow).setTextColor(getButtonTextColor(authViewConfig.allowButtonLightConfig))
            val drawable = getButtonBackground(authViewConfig.allowButtonLightConfig, true)
            findViewById<Button>(R.id.finBtnAllow).background = drawable
        }
        //初始化弹窗界面view
        context.loadImage(
            findViewById<ImageView>(R.id.finIvAvatar),
            finAppInfo.appAvatar
        )

        // A null or empty appTitle falls back to a fixed default label.
        val nickname = finAppInfo.appTitle.nullToEmpty().ifEmpty { "小程序".orDefault() }
        findViewById<TextView>(R.id.finTvTitle).text = nickname
        findViewById<TextView>(R.id.finTvSubTitle).text = context.getString(R.string.fat_message_send_methods)

        //显示第几项模板
        when {
            // Example: one shown template hides rows 2 and 3, two hide row 3, and three or more
            // show every row. With zero shown templates row 1 stays visible with whatever the
            // layout holds.
            showTmpList.size < 2 -> {
                findViewById<RelativeLayout>(R.id.finRlTemplate2).visibility = ViewGroup.GONE
                findViewById<View>(R.id.finBottomLine2).visibility = ViewGroup.GONE
                findViewById<RelativeLayout>(R.id.finRlTemplate3).visibility = ViewGroup.GONE
                findViewById<View>(R.id.finBottomLine3).visibility = ViewGroup.GONE
            }
            showTmpList.size < 3 -> {
                findViewById<RelativeLayout>(R.id.finRlTemplate3).visibility = ViewGroup.GONE
                findViewById<View>(R.id.finBottomLine3).visibility = ViewGroup.GONE
            }
            else -> {}
        }

        // Only the first three shown templates get a row; any later ones are still stamped by
        // allow or deny but cannot be opened here.
        var pos = 0
        showTmpList.forEach { templateInfo ->
            if (pos <= 2) {
                when (pos) {
                    0 -> {
                        // Each listener captures its own TemplateInfo, so the channel page opens
                        // for that row's template.
                        findViewById<RelativeLayout>(R.id.finRlTemplate1).setOnClickListener { gotoSecondSwitcher(templateInfo) }
                    }
                    1 -> {
                        findViewById<RelativeLayout>(R.id.finRlTemplate2).setOnClickListener { gotoSecondSwitcher(templateInfo) }
                    }
                    2 -> {
                        findViewById<RelativeLayout>(R.id.finRlTemplate3).setOnClickListener { gotoSecondSwitcher(templateInfo) }
                    }
                    else -> {}
                }
            }
            pos++
        }
        // Posted so that the parent has been laid out and has a real width. Example: a 1080 px
        // parent caps each detail text at 1080/2 - 30 = 510 px.
        findViewById<TextView>(R.id.finTvDetail1).post {
            (findViewById<TextView>(R.id.finTvDetail1).parent as View).width.let {
                //初始化模板文字控制宽度
                findViewById<TextView>(R.id.finTvDetail1).maxWidth = it/2 - 30
                findViewById<TextView>(R.id.finTvDetail2).maxWidth = it/2 - 30
                findViewById<TextView>(R.id.finTvDetail3).maxWidth = it/2 - 30
            }
        }
        // Writes the titles and summaries computed by handleTemplateList and sets the allow
        // button's starting enabled state.
        updateViewsAfterUpdateAuth()
        setupAuthViews()
        findViewById<Button>(R.id.finBtnDeny).setOnClickListener { deny() }
        findViewById<Button>(R.id.finBtnAllow).setOnClickListener { allow() }
        findViewById<LinearLayout>(R.id.finRlNoticeTypes).setOnClickListener {
            // do nothing, just consume the click so it does not reach the views underneath
        }
    }

    /**
     * The observer is added here and removed in onStop, so it is attached only while the dialog is
     * showing.
     */
    override fun onStart() {
        super.onStart()
        getLifecycleRegistry(activity).addObserver(lifecycleObserver)
        window?.apply {
            // Full width and content height, pinned to the bottom edge.
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.BOTTOM)
        }
    }

    override fun onStop() {
        super.onStop()
        getLifecycleRegistry(activity).removeObserver(lifecycleObserver)
    }

    /**
     * Does not call super; reapplies the orientation layout each time the window gets focus back.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        if (hasFocus) {
            onOrientationChanged(context.resources.configuration.orientation)
        }
    }

    /**
     * Scales only the alpha channel and clamps it to 0..255. Example: alpha 255 with factor 0.5
     * gives 127 (127.5 truncated), while red, green and blue stay unchanged.
     */
    private fun adjustAlpha(color: Int, factor: Float): Int {
        val alpha = (Color.alpha(color) * factor).toInt().coerceIn(0, 255)
        val r = Color.red(color)
        val g = Color.green(color)
        val b = Color.blue(color)
        return Color.argb(alpha, r, g, b)
    }

    /**
     * The pressed entry comes before the not-pressed one, so every state maps to exactly one of
     * the two configured text colours.
     */
    private fun getButtonTextColor(config: FinAppConfig.UIConfig.AuthViewConfig.AuthButtonConfig): ColorStateList {
        val colorStateList = ColorStateList(
            arrayOf(
                intArrayOf(android.R.attr.state_pressed),
                intArrayOf(-android.R.attr.state_pressed)
            ),
            intArrayOf(
                config.pressedTextColor,
                config.normalTextColor,
            )
        )
        return colorStateList
    }

    /**
     * StateListDrawable uses the first entry whose state set matches, so the order of the addState
     * calls decides what the button looks like.
     */
    private fun getButtonBackground(
        config: FinAppConfig.UIConfig.AuthViewConfig.AuthButtonConfig,
        transparent: Boolean = false
    ): StateListDrawable {

        val stateListDrawable = StateListDrawable()
        // A 0.5 dp stroke is shared by every layer.
        val strokeWidth = dpToPx(activity, 0.5f)
        val cornerRadius = dpToPxFloat(activity, config.cornerRadius)

        // When requested, a disabled layer is added first. A disabled button then shows the normal
        // colours at half background alpha and 0.7 border alpha instead of the pressed or default
        // layer.
        if (transparent) {
            val transState = intArrayOf(-android.R.attr.state_enabled)
            val transBgDrawable = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(adjustAlpha(config.normalBackgroundColor, 0.5f)  )
                setStroke(strokeWidth, adjustAlpha(config.normalBorderColor, 0.7f) )
                this.cornerRadius = cornerRadius
            }
            stateListDrawable.addState(transState, transBgDrawable)
        }
        val pressedState = intArrayOf(android.R.attr.state_pressed)
        val pressedDrawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(config.pressedBackgroundColor)
            setStroke(strokeWidth, config.pressedBorderColor)
            this.cornerRadius = cornerRadius
        }
        stateListDrawable.addState(pressedState, pressedDrawable)
        // An empty state set matches any state, so this default layer has to be added last or it
        // would hide the layers before it.
        val defaultState = intArrayOf()

        val drawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(config.normalBackgroundColor)
            setStroke(strokeWidth, config.normalBorderColor)
            this.cornerRadius = cornerRadius
        }
        stateListDrawable.addState(defaultState, drawable)
        return stateListDrawable
    }

    /**
     * A checked box gives every shown template authorizationType 2, otherwise 1, and
     * updateAuthResult then runs on each one before the callback.
     */
    private fun allow() {
        showTmpList.forEach {
            it.authorizationType = if (findViewById<CheckBox>(R.id.finCheckBox).isChecked) 2 else 1
            it.updateAuthResult()
        }
        // finalTmpAuthList also holds the templates filtered out in handleTemplateList, not just
        // the ones shown.
        callback.onComplete(finalTmpAuthList)
        dismiss()
    }

    /**
     * Same as allow, except that every channel of every shown template is set to status 2 first,
     * whatever the user toggled.
     */
    private fun deny() {
        showTmpList.forEach {
            it.authorizationType = if (findViewById<CheckBox>(R.id.finCheckBox).isChecked) 2 else 1
            it.channels.forEach { info -> info.channelStatus = 2 }
            it.updateAuthResult()
        }
        callback.onComplete(finalTmpAuthList)
        dismiss()
    }

    private fun setupAuthViews() {
        // Ignored while a slide is running; the flag is cleared when outAnimationToRight ends.
        findViewById<ImageView>(R.id.finIvBack).setOnClickListener {
            if (isInAnimation) {
                return@setOnClickListener
            }
            findViewById<ViewSwitcher>(R.id.finViewSwitcher).setInAnimation(inAnimationFromLeft)
            findViewById<ViewSwitcher>(R.id.finViewSwitcher).setOutAnimation(outAnimationToRight)
            isInAnimation = true
            findViewById<ViewSwitcher>(R.id.finViewSwitcher).showPrevious()
            // Folds the channel page's toggles back into the row summary once the switch back has
            // started.
            handleNoticeAuthResult()
        }
    }

    //通知方式返回后处理的业务逻辑
    private fun handleNoticeAuthResult() {
        // Nothing to fold back when no template was opened.
        if (currentTemplateInfo == null) return
        val authList = mutableListOf<String?>()
        val wayList = mutableListOf<String?>()
        // Same rule as handleTemplateList: accept when any channel has status 1, with those names
        // joined by commas, otherwise reject with the not-receive text. Example: channels A=1,
        // B=2, C=1 give accept with tip "A,C".
        currentTemplateInfo!!.channels.forEach {
            if(it.channelStatus == 1) {
                wayList.add(it.channelName)
                authList.add(it.channelCode)
            }
        }

        if (wayList.size > 0) {
            currentTemplateInfo!!.authResult = "accept"
            currentTemplateInfo!!.authTipText = wayList.joinToString(",")
        } else {
            currentTemplateInfo!!.authResult = "reject"
            currentTemplateInfo!!.authTipText = context.getString(R.string.fat_message_not_receive)
        }
        updateViewsAfterUpdateAuth()
        // Cleared after the refresh; the next row tap sets it again.
        currentTemplateInfo = null
    }

    //第一层功能列表更新
    private fun updateViewsAfterUpdateAuth() {
        // Walks the shown templates in order and writes the title and summary of the first three
        // into the matching rows.
        var pos = 0
        var hasAccept = false
        showTmpList.forEach {
            if (pos <= 2) {
                when (pos) {
                    0 -> {
                        findViewById<TextView>(R.id.finTvTemplateTitle1).text = it.title
                        findViewById<TextView>(R.id.finTvDetail1).text = it.authTipText
                    }
                    1 -> {
                        findViewById<TextView>(R.id.finTvTemplateTitle2).text = it.title
                        findViewById<TextView>(R.id.finTvDetail2).text = it.authTipText
                    }
                    2 -> {
                        findViewById<TextView>(R.id.finTvTemplateTitle3).text = it.title
                        findViewById<TextView>(R.id.finTvDetail3).text = it.authTipText
                    }
                    else -> {}
                }
                // hasAccept can only turn on, so after the loop the allow button is enabled
                // exactly when one of the first three rows is accepted. With no shown templates
                // the button keeps whatever state the layout gives it.
                hasAccept = if("accept" == it.authResult) true else hasAccept
                findViewById<Button>(R.id.finBtnAllow).isEnabled = hasAccept
            }
            pos++
        }
    }

    //初始化权限列表
    private fun handleTemplateList() {
        // Puts every incoming template into finalTmpAuthList and the ones that pass into
        // showTmpList. The checks run in order: empty fields, then type or status 2, then
        // duplicate title.
        tmplList.forEach {
            //更新模板授权下状态
            it.updateAuthResult()

            // A template with no title or no template id is reported back as filter and never
            // shown.
            if (it.title.isEmpty() || it.messageTemplateId.isEmpty()) {
                it.authResult = "filter"
                finalTmpAuthList.add(it)
                return@forEach
            }
            //授权类型或启用状态为2的模板不显示
            if (it.authorizationType == 2 || it.enableStatus == 2) {
                // Reported back with whatever authResult updateAuthResult left on it.
                finalTmpAuthList.add(it)
                return@forEach
            }
            //名称重复的不再显示
            if (showTmpTitleMap[it.title] != null) {
                // Only the first template with a given title is shown; later ones with the same
                // title are reported back as filter.
                it.authResult = "filter"
                finalTmpAuthList.add(it)
                return@forEach
            }

            val authList = mutableListOf<String?>()
            val wayList = mutableListOf<String?>()
            // Example: channels named A, B, C with statuses 1, 2, 1 give accept with tip "A,C";
            // when no channel has status 1 the result is reject.
            it.channels.forEach { info ->
                if(info.channelStatus == 1) {
                    wayList.add(info.channelName)
                    authList.add(info.channelCode)
                }
            }

            if (wayList.size > 0) {
                it.authResult = "accept"
                it.authTipText = wayList.joinToString(",")
            } else{
                it.authResult = "reject"
                it.authTipText = context.getString(R.string.fat_message_not_receive)
            }

            // Recording the title here is what the duplicate check above reads for later
            // templates.
            showTmpTitleMap[it.title] = it.messageTemplateId
            showTmpList.add(it)
            finalTmpAuthList.add(it)
        }
    }

    //点击进入第二层设置界面
    private fun gotoSecondSwitcher(templateInfo: TemplateInfo) {
        // Blocks a second tap while the switcher is sliding; the flag is cleared when
        // inAnimationFromRight ends.
        if (isInAnimation) {
            return
        }
        currentTemplateInfo = templateInfo

        findViewById<ViewSwitcher>(R.id.finViewSwitcher).setInAnimation(inAnimationFromRight)
        findViewById<ViewSwitcher>(R.id.finViewSwitcher).setOutAnimation(outAnimationToLeft)
        isInAnimation = true
        findViewById<ViewSwitcher>(R.id.finViewSwitcher).showNext()
        val title = currentTemplateInfo?.title ?: ""
        findViewById<TextView>(R.id.finTvMessageTitle).text = context.getString(R.string.fat_message_x_authorization, title)
        // channelItems is the list the adapter was built with, so it is emptied and refilled
        // rather than replaced. Each item's checked flag is channelStatus == 1.
        channelItems.removeAll(channelItems)
        templateInfo.channels.forEach {
            channelItems.add(TemplateChannelAuthInfo(templateInfo.messageTemplateId, it.channelName, it.channelCode, it.channelStatus == 1, it.updateTime))
        }
        channelRVAdapter.updateItems(channelItems)
    }

    /**
     * Set to true at the start of each page switch and back to false only by the end listeners of
     * inAnimationFromRight and outAnimationToRight, the two animations that move the channel page.
     */
    internal var isInAnimation = false
    /**
     * Milliseconds, shared by all four page animations.
     */
    internal val animationDuration = 300L
    private val animationInterpolator by lazy {
        AccelerateDecelerateInterpolator()
    }

    /**
     * Starts and ends at zero offset, so the first page stays in place on the way back while the
     * channel page slides off to the right.
     */
    private val inAnimationFromLeft by lazy {
        TranslateAnimation(
            TranslateAnimation.RELATIVE_TO_SELF,
            0f,
            TranslateAnimation.RELATIVE_TO_SELF,
            0f,
            TranslateAnimation.ABSOLUTE,
            0f,
            TranslateAnimation.ABSOLUTE,
            0f
        ).apply {
            interpolator = animationInterpolator
            duration = animationDuration
        }
    }

    /**
     * Moves the channel page off by its own width to the right on the way back; its end clears
     * isInAnimation.
     */
    private val outAnimationToRight by lazy {
        TranslateAnimation(
            TranslateAnimation.RELATIVE_TO_SELF,
            0f,
            TranslateAnimation.RELATIVE_TO_SELF,
            1f,
            TranslateAnimation.ABSOLUTE,
            0f,
            TranslateAnimation.ABSOLUTE,
            0f
        ).apply {
            interpolator = animationInterpolator
            duration = animationDuration
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation?) {
                }

                override fun onAnimationEnd(animation: Animation?) {
                    isInAnimation = false
                }

                override fun onAnimationStart(animation: Animation?) {
                }
            })
        }
    }

    /**
     * Brings the channel page in from one full width to the right; its end clears isInAnimation.
     */
    private val inAnimationFromRight by lazy {
        TranslateAnimation(
            TranslateAnimation.RELATIVE_TO_SELF,
            1f,
            TranslateAnimation.RELATIVE_TO_SELF,
            0f,
            TranslateAnimation.ABSOLUTE,
            0f,
            TranslateAnimation.ABSOLUTE,
            0f
        ).apply {
            interpolator = animationInterpolator
            duration = animationDuration
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation?) {
                }

                override fun onAnimationEnd(animation: Animation?) {
                    isInAnimation = false
                }

                override fun onAnimationStart(animation: Animation?) {
                }
            })
        }
    }

    /**
     * Zero offset at both ends, so the first page stays put while the channel page slides in over
     * it.
     */
    private val outAnimationToLeft by lazy {
        TranslateAnimation(
            TranslateAnimation.RELATIVE_TO_SELF,
            0f,
            TranslateAnimation.RELATIVE_TO_SELF,
            0f,
            TranslateAnimation.ABSOLUTE,
            0f,
            TranslateAnimation.ABSOLUTE,
            0f
        ).apply {
            interpolator = animationInterpolator
            duration = animationDuration
        }
    }

    /**
     * Falls back to a default AuthViewConfig when uiConfig or its authViewConfig is null.
     */
    private val authViewConfig by lazy {
        finAppConfig.uiConfig?.authViewConfig ?: FinAppConfig.UIConfig.AuthViewConfig()
    }

}
