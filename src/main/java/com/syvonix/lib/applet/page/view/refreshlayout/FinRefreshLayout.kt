/*
 * Lets the user pull a content view down to reveal an optional header above it and start a
 * refresh. The downward displacement is kept in mCurrentOffset, and every change goes through
 * moveView, which shifts the header and (unless pinned) the content, then notifies the header and
 * the scroll listener. onLayout reapplies the same offset. Input comes three ways: nested
 * scrolling from the content, this view's own touches through a gesture detector, and flings that
 * an OverScroller plays out in computeScroll. When input ends, finishSpinner picks a resting
 * offset and may trigger a refresh, and animTo animates there; startRefresh and stopRefresh drive
 * the same state from code.
 */
package com.syvonix.lib.applet.page.view.refreshlayout

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.OverScroller
import android.widget.ScrollView
import androidx.core.view.GestureDetectorCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.log.FLog
import java.util.Objects
import androidx.core.view.ViewCompat
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor

/**
 * 下拉刷新布局
 */
open class FinRefreshLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    ViewGroup(context, attrs, defStyle) {

    companion object {
        private const val TAG = "RefreshLayout"

        /**
         * Caps each damped step from calculateOffset at 30 pixels in either direction, so one
         * large touch delta cannot jump the header.
         */
        private const val MAX_OFFSET = 30
    }

    /**
     * The animator yields absolute offsets but moveView takes deltas, so each frame subtracts the
     * current offset: animating 120 to 0 with value 60 while at 80 moves by -20.
     */
    private val mOffsetAnimator: ValueAnimator by lazy {
        ValueAnimator().apply {
            addUpdateListener {
                moveView(animatedValue as Int - mCurrentOffset)
            }
        }
    }

    private val mScroller: OverScroller by lazy {
        OverScroller(context)
    }

    /**
     * Drives this view's own drag and fling handling for content that does not use nested
     * scrolling; long press is turned off.
     */
    private val mGesture by lazy {
        GestureDetectorCompat(context, GestureDetectorAdapter(RefreshGestureListener())).apply {
            setIsLongpressEnabled(false)
        }
    }
    /**
     * 与 [mCurrentOffset] 的区别在于 用于判断是否数据刷新
     */
    private var mIsReset = true

    //configs
    var durationOffset: Long = 200
    /**
     * When false, animTo turns every target into 0, so the header never stays open, even after
     * startRefresh.
     */
    var keepHeaderWhenRefresh: Boolean = true
    var refreshEnable = true
    /**
     * Minimum absolute fling velocity before the scroller is used to move the header; slower
     * flings leave the rest to finishSpinner.
     */
    var flingSlop = 1000
    /**
     * Set in init to twice the system touch slop; a drag that is not refreshing must move down
     * more than this before it is intercepted.
     */
    var touchSlop = 0
    /**
     * When true only the header moves; the content keeps its top at the padding edge in onLayout
     * and moveView.
     */
    var pinContent = false
    /**
     * Used in place of a header's height when no RefreshHeader is set. Without the attribute it is
     * Int.MAX_VALUE, so finishSpinner never sees a pull tall enough to refresh.
     */
    var defaultRefreshHeight = 0
    /**
     * Drag limit used when there is no header; MATCH_PARENT stands for this layout's height.
     */
    var defaultMaxOffset = 0
    /**
     * Extra shift added only to the header's position in onLayout.
     */
    var headerOffset = 0

    private var mContentView: View? = null

    /**
     * Current downward displacement in pixels, 0 when the header is hidden; only moveView changes
     * it.
     */
    internal var mCurrentOffset = 0
    /**
     * Set when the gesture listener handled a scroll or fling, so ACTION_UP in dispatchTouchEvent
     * leaves finishing to onTouchEvent.
     */
    private var mGestureExecute = false
    val isRefreshing
        get() = mRefreshing

    /**
     * 刷新头部
     */
    private var mHeader: RefreshHeader? = null
    private var mHeaderView: View? = null

    private var mInitialDownY = 0f
    private var mIsBeingDragged = false
    /**
     * True while the OverScroller, not the finger, moves the header; computeScroll clears it and
     * calls finishSpinner when the scroller stops.
     */
    private var mIsFling = false
    /**
     * Last scroller Y seen by computeScroll; each frame moves by the difference from it.
     */
    private var mLastFlingY = 0

    /**
     * 触发刷新的回调
     */
    private var mOnRefreshListener: OnRefreshListener? = null
    /**
     * Set by nested pre-scroll and pre-fling so the end of the touch is finished once, in
     * onStopNestedScroll, and so onTouchEvent stays out.
     */
    private var mNestedScrollExecute = false
    /**
     * True between onNestedScrollAccepted and onStopNestedScroll; onInterceptTouchEvent refuses to
     * intercept meanwhile.
     */
    private var mNestedScrollInProgress = false
    /**
     * 是否在刷新状态
     */
    private var mRefreshing = false
    /**
     * Receives the step, the accumulated offset, the offset as a fraction of the header height and
     * the refreshing flag, after every move.
     */
    private var mScrollListener: ((offset: Int, accumulateOffset: Int, ratio: Float, refreshing: Boolean) -> Unit)? =
        null

    init {
        touchSlop = 2 * ViewConfiguration.get(context).scaledTouchSlop

        val arr = context.obtainStyledAttributes(attrs, R.styleable.FinRefreshLayout)
        pinContent = arr.getBoolean(R.styleable.FinRefreshLayout_fin_applet_pin_content, false)
        keepHeaderWhenRefresh = arr.getBoolean(R.styleable.FinRefreshLayout_fin_applet_keep_header, true)
        refreshEnable = arr.getBoolean(R.styleable.FinRefreshLayout_fin_applet_refresh_enable, true)
        durationOffset = arr.getInt(R.styleable.FinRefreshLayout_fin_applet_duration_offset, 200).toLong()

        // getLayoutDimension accepts a dimension or MATCH_PARENT/WRAP_CONTENT, which is why
        // MATCH_PARENT is checked for later.
        defaultRefreshHeight =
            arr.getLayoutDimension(R.styleable.FinRefreshLayout_fin_applet_def_refresh_height, Int.MAX_VALUE)
        defaultMaxOffset = arr.getLayoutDimension(R.styleable.FinRefreshLayout_fin_applet_def_max_offset, defaultMaxOffset)

        arr.recycle()

    }

    /**
     * Cancels any running animation first so two animations never both write mCurrentOffset; does
     * nothing when already at the target.
     */
    private fun animTo(offset: Int) {
        cancelAnimator()
        val newOffset = if (!keepHeaderWhenRefresh) 0 else offset
        if (mCurrentOffset == newOffset) {
            return
        }
        FLog.d(TAG, "animTo $mCurrentOffset to $newOffset")
        mOffsetAnimator.duration = durationOffset
        mOffsetAnimator.setIntValues(mCurrentOffset, newOffset)
        mOffsetAnimator.start()
    }

    /**
     * Damps a scroll delta. A positive delta (collapsing) moves at 0.8; a negative one (pulling
     * down) is scaled by the distance left: with a limit of 300 and offset 150, -40 becomes
     * floor(-20) = -20. Callers negate the result.
     */
    private fun calculateOffset(delta: Int): Int {
        // A defaultMaxOffset of MATCH_PARENT (from getLayoutDimension) means the layout's own
        // height is used.
        val headerHeight = mHeader?.maxDragDistance ?: defaultMaxOffset.takeIf { it != ViewGroup.LayoutParams.MATCH_PARENT } ?: height
        val ratio = if (delta > 0) 0.8f else (1 - mCurrentOffset.toFloat() / headerHeight)
        return if (delta > 0) {
            ceil(delta * ratio).toInt().coerceAtMost(MAX_OFFSET)
        } else {
            floor(delta * ratio).toInt().coerceAtLeast(-MAX_OFFSET)
        }
    }

    /**
     * Returns false when there is no content, so the pull is then always allowed.
     */
    private fun canChildScrollUp(): Boolean {
        val target: View? = mContentView
        return target?.canScrollVertically(-1) ?: false
    }

    private fun cancelAnimator() {
        if (mOffsetAnimator.isRunning) {
            mOffsetAnimator.cancel()
        }
    }

    /**
     * Picks where the header rests after input ends. While refreshing, a header 120 tall settles
     * at 0 from 50 and back at 120 from 70. Otherwise reaching the height with mIsReset set starts
     * a refresh and settles open; anything else goes to 0.
     */
    private fun finishSpinner() {
        FLog.d(TAG, "finishSpinner mCurrentOffset is $mCurrentOffset , mRefreshing is $mRefreshing")
        // A header pushed fully away during a refresh ends that refresh at once.
        if (mCurrentOffset <= 0) {
            if (mRefreshing) {
                stopRefresh()
            }
            return
        }
        val refreshHeaderHeight = mHeader?.headerHeight ?: defaultRefreshHeight
        val endTargetOffset = if (mRefreshing) {
            if (mCurrentOffset < refreshHeaderHeight / 2) { // 回拉不至一半高度, 重置
                0
            } else { // 否则保持位置
                refreshHeaderHeight
            }
        } else {
            // mIsReset stays false from a triggered refresh until the offset returns to 0, so a
            // second pull in between cannot fire the refresh again.
            val finalOffset = if (mCurrentOffset < refreshHeaderHeight || !mIsReset) { // 高度不足或者重复刷新触发
                0
            } else {
                if (mCurrentOffset >= refreshHeaderHeight && mIsReset) {
                    mRefreshing = true
                    mIsReset = false // 触发刷新回调
                    mHeader?.onRefresh(this)
                    mOnRefreshListener?.onRefresh(false)
                }
                refreshHeaderHeight
            }
            finalOffset
        }

        animTo(endTargetOffset)
    }

    /**
     * Applies a delta to the offset and both views. The first downward step from 0 while idle
     * calls onPrepare; offsetTopAndBottom moves views without a relayout, and onLayout reads
     * mCurrentOffset so later layouts keep them there.
     */
    internal fun moveView(offset: Int) {
        val maxHeaderHeight = mHeader?.headerHeight ?: defaultRefreshHeight

        if (!mRefreshing && mCurrentOffset == 0 && offset > 0) {
            mHeader?.onPrepare(this)
        }

        // Read before the offset changes: a redraw is requested only for a move that starts at 0
        // or beyond the layout's height.
        val flag = (mCurrentOffset > height || mCurrentOffset == 0)

        mCurrentOffset += offset

        mHeaderView?.offsetTopAndBottom(offset)
        if (!pinContent) {
            mContentView?.offsetTopAndBottom(offset)
        }

        if (flag) {
            invalidate()
        }

        val ratio = (mCurrentOffset.toFloat() / maxHeaderHeight)

        mHeader?.onScroll(this, mCurrentOffset, ratio, mRefreshing)
        mScrollListener?.invoke(offset, mCurrentOffset, ratio, mRefreshing)

        // Reaching exactly 0 by an upward step while idle resets the header and re-arms refresh
        // triggering.
        if (!mRefreshing && offset < 0 && mCurrentOffset == 0) {
            mHeader?.onReset(this)
            mIsReset = true
        }
    }

    /**
     * Acts only while refreshing. With the header hidden it resets at once; otherwise it waits the
     * header's refreshOffset (success) or triggerDistance (failure), 0 without a header, then
     * animates to 0, where moveView performs the reset.
     */
    private fun stopRefresh(isSuccess: Boolean) {
        if (mRefreshing) {
            mHeader?.onComplete(this, isSuccess)
            mRefreshing = false
            if (mCurrentOffset == 0) {
                mIsReset = true
                cancelAnimator()
                mHeader?.onReset(this)
            } else {
                val duration = (if (isSuccess) {
                    mHeader?.refreshOffset
                } else {
                    mHeader?.triggerDistance
                }) ?: 0L
                postDelayed({
                    animTo(0)
                }, duration)
            }
        }
    }

    /**
     * Runs on each frame that invalidate requests during a fling. dy is the scroller's change
     * since the last frame; growth is clamped to the header height and shrinking stops at 0.
     */
    override fun computeScroll() {
        val computeScrollOffset = mScroller.computeScrollOffset()
        if (computeScrollOffset && mIsFling) {
            var dy = mLastFlingY - mScroller.currY
            val maxHeaderHeight = mHeader?.headerHeight ?: defaultRefreshHeight
            val maxOffset = mHeader?.maxDragDistance ?: defaultMaxOffset.takeIf { it != ViewGroup.LayoutParams.MATCH_PARENT } ?: height
            val targetOffset = if (dy > 0) maxHeaderHeight else maxOffset
            mLastFlingY = mScroller.currY
            // With the header hidden, upward motion is handed to known scroll containers as a
            // fling at the scroller's current speed, and the scroller stops.
            if (mCurrentOffset <= 0 && (dy <= 0 || canChildScrollUp())) {// 位于刷新头部下方 不可向上调整
                if (dy < 0) {
                    (mContentView as? RecyclerView)?.fling(0, mScroller.currVelocity.toInt())
                    (mContentView as? NestedScrollView)?.fling(mScroller.currVelocity.toInt())
                    (mContentView as? ScrollView)?.fling(mScroller.currVelocity.toInt())
                    mScroller.forceFinished(true)
                }
            } else {
                // Clamps the step: at 100 with dy 40 and a target of 120, dy becomes 20.
                if (mCurrentOffset + dy > targetOffset) {
                    dy = targetOffset - mCurrentOffset
                } else if (mCurrentOffset + dy < 0) {
                    dy = -mCurrentOffset
                }
                moveView(dy)
                if (mCurrentOffset >= targetOffset) {
                    mScroller.forceFinished(true)
                }
            }
            invalidate()
        } else if (mIsFling) { // 停止fling
            FLog.d(TAG, "mScroll fling complete mCurrentOffset is $mCurrentOffset")
            mIsFling = false
            finishSpinner()
        }
    }

    /**
     * A new touch stops any animation or fling so the finger takes over at the current offset. Up
     * or cancel finishes here only when no nested scroll or gesture handled the touch.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                cancelAnimator()
                mIsFling = false
                mLastFlingY = 0
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (!mNestedScrollExecute && !mGestureExecute) {
                    finishSpinner()
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun generateDefaultLayoutParams(): LayoutParams {
        return LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun generateLayoutParams(attrs: AttributeSet): LayoutParams {
        return LayoutParams(Objects.requireNonNull(context), attrs)
    }

    override fun generateLayoutParams(p: ViewGroup.LayoutParams): LayoutParams {
        return LayoutParams(p)
    }

    fun getHeader() = mHeader

    /**
     * With two children the first is used as header only if it is a RefreshHeader; otherwise the
     * early return leaves no header, and onLayout then positions only the content.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        check(childCount <= 2) { "RefreshLayout can only accommodate two elements" }
        when (childCount) {
            1 -> {
                mContentView = getChildAt(0)
            }
            2 -> {
                mContentView = getChildAt(1)
                mHeader = getChildAt(0) as? RefreshHeader ?: return // 不是头部则放弃
                mHeaderView = getChildAt(0)
            }
        }
        // Brings the header to the front so it draws above the content.
        mHeaderView?.bringToFront()
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Content that can still scroll up keeps the touch. When the content is pinned and the
        // header is kept, touches are not intercepted while refreshing.
        if (!isEnabled || !refreshEnable || mNestedScrollInProgress || (pinContent && (keepHeaderWhenRefresh && mRefreshing)) || canChildScrollUp()) {
            return false
        }
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                mIsBeingDragged = false // 初始状态
                mInitialDownY = ev.y
                // The down event is fed here because onTouchEvent only sees events after
                // interception, and the detector needs the down to report scrolls and flings.
                mGesture.onTouchEvent(ev)
            }
            MotionEvent.ACTION_MOVE -> {
                if (!mIsBeingDragged) {
                    // While refreshing, any vertical movement starts a drag so the open header can
                    // also be pushed back up.
                    if (mRefreshing) {
                        if (abs(ev.y - mInitialDownY) > 0) {
                            mIsBeingDragged = true
                        }
                    } else {
                        if (ev.y - mInitialDownY > touchSlop) {
                            mIsBeingDragged = true
                        }
                    }
                }

            }
            MotionEvent.ACTION_CANCEL -> {
                mIsBeingDragged = false
            }
            MotionEvent.ACTION_UP -> {
                mIsBeingDragged = false
            }
        }
        return mIsBeingDragged
    }

    /**
     * The header sits its own height above the top edge and moves down by the offset plus
     * headerOffset: 120 tall at offset 0 gives a top of -120.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        mHeaderView?.let {
            val lp = it.layoutParams as LayoutParams
            val childLeft = paddingLeft + lp.leftMargin
            val childTop = paddingTop + lp.topMargin - it.measuredHeight + mCurrentOffset + headerOffset
            it.layout(childLeft, childTop, childLeft + it.measuredWidth, childTop + it.measuredHeight)
        }
        mContentView?.let {
            val lp = it.layoutParams as LayoutParams
            val childLeft = paddingLeft + lp.leftMargin
            val childTop = paddingTop + lp.topMargin + if (pinContent) 0 else mCurrentOffset
            it.layout(childLeft, childTop, childLeft + it.measuredWidth, childTop + it.measuredHeight)
        }
    }

    /**
     * super.onMeasure sizes this layout from the specs; each child is then measured with its
     * margins against the full specs.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        (0 until childCount).map {
            getChildAt(it)
        }.forEach {
            measureChildWithMargins(it, widthMeasureSpec, 0, heightMeasureSpec, 0)
        }
    }

    /**
     * While refreshing with the header kept, a downward content fling faster than flingSlop is
     * replayed by the scroller to open the header; true is returned in every case.
     */
    override fun onNestedFling(target: View, velocityX: Float, velocityY: Float, consumed: Boolean): Boolean {
        if (mRefreshing && velocityY < -flingSlop && keepHeaderWhenRefresh) {
            mIsFling = true
            mScroller.fling(0, 0, velocityX.toInt(), velocityY.toInt(), Int.MIN_VALUE, Int.MAX_VALUE, Int.MIN_VALUE, Int.MAX_VALUE)
            invalidate()
        }
        return true
    }

    /**
     * Acts only while the header is showing, then returns true so the content does not fling. A
     * downward fling while the header is not held open, or already full, starts no scroller fling;
     * onStopNestedScroll then finishes.
     */
    override fun onNestedPreFling(target: View, velocityX: Float, velocityY: Float): Boolean {
        mNestedScrollExecute = true
        if (mCurrentOffset > 0) {
            val maxHeaderHeight = mHeader?.headerHeight ?: defaultRefreshHeight
            if (velocityY < 0 && (!(mRefreshing && keepHeaderWhenRefresh) || mCurrentOffset >= maxHeaderHeight)) {

            } else {
                if (abs(velocityY) > flingSlop) {
                    mIsFling = true
                    mScroller.fling(0, 0, velocityX.toInt(), velocityY.toInt(), Int.MIN_VALUE, Int.MAX_VALUE, Int.MIN_VALUE, Int.MAX_VALUE)
                    invalidate()
                }
            }
            return true // 优先消耗另一侧返回都是false
        } else {
            return false
        }
    }

    override fun onNestedPreScroll(target: View, dx: Int, dy: Int, consumed: IntArray) {
        mNestedScrollExecute = true

        // 优先消耗
        if (mCurrentOffset > 0 && dy > 0) {
            val consumeY = if (dy > mCurrentOffset) {
                mCurrentOffset
            } else {
                dy
            }
            consumed[1] = if (dy > mCurrentOffset) {
                mCurrentOffset
            } else {
                dy
            }
            moveView(-consumeY)
        }
    }

    /**
     * Unconsumed downward scroll at the content's top pulls the header down with damping, up to
     * the drag limit.
     */
    override fun onNestedScroll(
        target: View,
        dxConsumed: Int,
        dyConsumed: Int,
        dxUnconsumed: Int,
        dyUnconsumed: Int
    ) {
        val maxOffset = mHeader?.maxDragDistance ?: defaultMaxOffset.takeIf { it != ViewGroup.LayoutParams.MATCH_PARENT } ?: height
        // for dyUnconsumed < 0, indicates the view can not scroll anymore.
        if (dyUnconsumed < 0 && !canChildScrollUp() && mCurrentOffset < maxOffset) {
            // Near the limit the delta shrinks: limit 300, offset 290, dyUnconsumed -20 gives -10,
            // damped to floor(-10 × 0.033) = -1, so the header moves 1 pixel.
            val offset = if (mCurrentOffset - dyUnconsumed > maxOffset) {
                mCurrentOffset - maxOffset
            } else {
                dyUnconsumed
            }

            moveView(-calculateOffset(offset))
        }
    }

    override fun onNestedScrollAccepted(child: View, target: View, axes: Int) {
        mNestedScrollExecute = false
        mNestedScrollInProgress = true
    }

    /**
     * Takes part only in vertical nested scrolls and not while a refresh holds the header over
     * pinned content.
     */
    override fun onStartNestedScroll(child: View, target: View, nestedScrollAxes: Int): Boolean {
        return isEnabled && refreshEnable && (!mRefreshing || !pinContent || !keepHeaderWhenRefresh) && (nestedScrollAxes and View.SCROLL_AXIS_VERTICAL) != 0
    }

    override fun onStopNestedScroll(child: View) {
        // If a fling is running, computeScroll calls finishSpinner when it ends.
        if (!mIsFling && mNestedScrollExecute) { // fling 交给fling处理
            finishSpinner()
        }
        mNestedScrollExecute = false
        mNestedScrollInProgress = false
    }

    /**
     * Handles touches only for content that neither nests scrolling nor can scroll up; returning
     * true keeps the event stream coming here.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        if (ev == null) {
            return false
        }
        if (!isEnabled || mNestedScrollExecute || canChildScrollUp()) { // 对于recyclerview这种支持嵌套滚动的 不处理
            return false
        }
        mGesture.onTouchEvent(ev)
        if (ev.action == MotionEvent.ACTION_UP) {
            if (!mIsFling && mGestureExecute) {
                finishSpinner()
            }
            mGestureExecute = false
        }
        return true
    }

    fun removeHeader() {
        removeView(mHeaderView)
    }

    /**
     * When the content has nested scrolling disabled, its requests are dropped, so it cannot stop
     * this layout or its ancestors from intercepting.
     */
    override fun requestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        if (mContentView != null && !ViewCompat.isNestedScrollingEnabled(mContentView!!)) {
            return
        }
        super.requestDisallowInterceptTouchEvent(disallowIntercept)
    }

    fun setContent(view: View) {
        removeView(mContentView)
        mContentView = view
        addView(view, 1, generateDefaultLayoutParams())
        mContentView?.bringToFront()
    }

    /**
     * Replaces any previous header, inserts the new one at index 0 and draws it above the content.
     */
    fun setHeader(header: RefreshHeader, params: LayoutParams) {
        removeHeader()
        mHeader = header
        mHeaderView = header as? View
        addView(mHeaderView, 0, params)
        mHeaderView?.bringToFront()
    }

    @JvmOverloads
    fun setHeader(header: RefreshHeader, width: Int = ViewGroup.LayoutParams.MATCH_PARENT, height: Int = ViewGroup.LayoutParams.WRAP_CONTENT) {
        val params = generateDefaultLayoutParams()
        params.width = width
        params.height = height
        setHeader(header, params)
    }

    fun setOnRefreshListener(onRefreshListener: OnRefreshListener) {
        mOnRefreshListener = onRefreshListener
    }

    fun setScrollListener(scrollListener: (offset: Int, accumulateOffset: Int, ratio: Float, refreshing: Boolean) -> Unit) {
        mScrollListener = scrollListener
    }

    /**
     * Starts a refresh from code unless one is running or refresh is off; scrolls the content to
     * its top and opens the header to its height.
     */
    fun startRefresh(isAuto: Boolean) {
        if (!mRefreshing && refreshEnable) {
            mRefreshing = true
            mIsReset = false
            mHeader?.onRefresh(this)
            mOnRefreshListener?.onRefresh(isAuto)
            mContentView?.scrollTo(0, 0)
            animTo(mHeader?.headerHeight ?: defaultRefreshHeight)
        }
    }

    /**
     * Ends the refresh as a success.
     */
    fun stopRefresh() {
        stopRefresh(true)
    }

    inner class RefreshGestureListener : GestureDetector.SimpleOnGestureListener() {

        /**
         * The detector's velocityY is positive for a downward finger, so it is negated for the
         * scroller to match the nested-fling sign. A downward fling while the header is not held
         * open, or already full, starts nothing.
         */
        override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            mGestureExecute = true
            val maxHeaderHeight = mHeader?.headerHeight ?: defaultRefreshHeight
            return if (velocityY > 0 && (!(mRefreshing && keepHeaderWhenRefresh) || mCurrentOffset >= maxHeaderHeight)) {
                super.onFling(e1, e2, velocityX, velocityY)
            } else {
                if (abs(velocityY) > flingSlop) {
                    mIsFling = true
                    mScroller.fling(0, 0, velocityX.toInt(), -velocityY.toInt(), Int.MIN_VALUE, Int.MAX_VALUE, Int.MIN_VALUE, Int.MAX_VALUE)
                    invalidate()
                }
                super.onFling(e1, e2, velocityX, velocityY)
            }
        }

        /**
         * distanceY is positive when the finger moves up. Moves are skipped when hidden and moving
         * up or at the limit and moving down; otherwise the damped step is clamped: at 0 with
         * limit 300, distanceY -20 moves 20.
         */
        override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            mGestureExecute = true
            val maxOffset = mHeader?.maxDragDistance ?: defaultMaxOffset.takeIf { it != ViewGroup.LayoutParams.MATCH_PARENT } ?: height
            if (mCurrentOffset == 0 && distanceY > 0 || mCurrentOffset == maxOffset && distanceY < 0) {
                return super.onScroll(e1, e2, distanceX, distanceY)
            }
            var offset = -calculateOffset(distanceY.toInt())
            val target = mCurrentOffset + offset

            offset = if (target > maxOffset) {
                maxOffset - mCurrentOffset
            } else if (mCurrentOffset + offset < 0) {
                -mCurrentOffset
            } else {
                offset
            }

            moveView(offset)
            return super.onScroll(e1, e2, distanceX, distanceY)
        }

    }

    /**
     * isAuto is false for a pull that finishSpinner triggers and the caller's value from
     * startRefresh.
     */
    interface OnRefreshListener {

        fun onRefresh(isAuto: Boolean)

    }

    /**
     * Margin-aware params; onLayout casts each child's params to this type, and the
     * generateLayoutParams overrides give inflated and added children this type.
     */
    class LayoutParams : MarginLayoutParams {
        constructor(c: Context, attrs: AttributeSet) : super(c, attrs)
        constructor(width: Int, height: Int) : super(width, height)
        constructor(source: ViewGroup.LayoutParams) : super(source)
    }
}
