/*
 * Shows recognized speech as captions in an overlay window anchored to the bottom of the screen,
 * which the user can drag vertically. A second overlay holds a language menu. The methods start,
 * onResult, onInterimResult and stop are called from worker threads. Each one posts
 * showFloatWindow and a numbered message to a handler on the main looper, so window work runs on
 * the UI thread in queue order. The shown text is built from resultMap in key order plus suffix.
 * The caption view and the menu view are separate window views, and opening the menu sets the
 * caption view GONE until showMainView is called.
 */
package caption.ui

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ScrollView
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.annotation.WorkerThread
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.syteno.capture.LanguageListManager
import com.cylerex.syteno.R
import java.util.Locale
import java.util.TreeMap

/**
 * Needs API 29 or later; the started flag is set and read by the worker-thread entry points, while
 * view work goes through the main-looper handler.
 */
@RequiresApi(Build.VERSION_CODES.Q)
class FloatCaptionWindow {

    /**
     * 字幕窗口根视图
     */
    var rootView: View? = null

    /**
     * 当前语言文本
     */
    var languageText: TextView? = null

    /**
     * 关闭按钮
     */
    var cancelButton: View? = null

    /**
     * 切换语言按钮
     */
    var languageClick: View? = null

    /**
     * 字幕文本
     */
    var contentText: TextView? = null

    /**
     * 浮窗容器
     */
    var floatingContainer: View? = null

    /**
     * 字幕内容滚动区域
     */
    var contentScroll: ScrollView? = null

    /**
     * Last raw screen Y of the finger during a drag; each MOVE event measures its step from here.
     */
    var lastRawY = 0f

    /**
     * 窗口当前垂直坐标（用于拖动）
     */
    var windowY = 0f

    /**
     * 字幕窗口布局参数
     */
    var layoutParams: WindowManager.LayoutParams? = null

    /**
     * 当前语言标签
     */
    var languageTag: String = "en"

    /**
     * 字幕内容后缀
     */
    var suffix: String? = null

    /**
     * 按序存放的识别结果
     */
    val resultMap: TreeMap<Long, String> = TreeMap()

    /**
     * 是否已启动字幕
     */
    var started = false

    /**
     * Created on first use and bound to the main looper, so posts and messages from worker threads
     * run on the UI thread.
     */
    val handlerLazy = lazy { CaptionHandler(this, Looper.getMainLooper()) }

    /**
     * 语言选择菜单根视图
     */
    var menuView: View? = null

    /**
     * 语言列表容器
     */
    var languageList: RecyclerView? = null

    /**
     * 语言选择取消按钮
     */
    var menuCancel: TextView? = null

    /**
     * 语言列表适配器
     */
    var languageAdapter: LanguageAdapter? = null

    /**
     * Language list manager singleton, fetched on first use.
     */
    val languageRepoLazy = lazy { LanguageListManager.getInstance() }

    /**
     * 绑定浮窗视图并初始化点击与触摸监听
     */
    @SuppressLint("ClickableViewAccessibility")
    fun bindViews(view: View?) {
        // A null view keeps the earlier bindings, yet the label update and listeners below are
        // still applied to them.
        if (view != null) {
            rootView = view
            languageText = view.findViewById(R.id.lc_language_tv)
            cancelButton = view.findViewById(R.id.lc_cancel_click)
            languageClick = view.findViewById(R.id.lc_language_tv_click)
            contentText = view.findViewById(R.id.lc_float_content)
            floatingContainer = view.findViewById(R.id.lc_floating_container)
            contentScroll = view.findViewById(R.id.lc_content_sv)
        }
        updateLanguageLabel()
        cancelButton?.setOnClickListener(this::onCancelClick)
        languageClick?.setOnClickListener(this::onLanguageClick)
        floatingContainer?.setOnTouchListener(this::onCaptionTouch)
    }

    /**
     * 获取消息处理器
     */
    fun getHandler(): Handler {
        return handlerLazy.value
    }

    /**
     * 获取已累积的字幕文本
     */
    fun getResultText(): String {
        val sb = StringBuilder()
        // TreeMap iterates in ascending key order, so pieces join in key order whatever order they
        // were put in: {2:"b", 1:"a"} yields "ab"; an empty map yields no text.
        for ((_, value) in resultMap) sb.append(value)
        return sb.toString()
    }

    /**
     * 更新字幕展示并滚动到底部
     */
    fun updateContentText() {
        // A null suffix adds nothing.
        contentText?.apply { text = getResultText() + (suffix ?: "") }
        // Scrolls after 300 ms so the new text has been laid out and fullScroll sees the grown
        // content height.
        contentScroll?.let { scrollView -> scrollView.postDelayed({ scrollToBottom(scrollView) }, 300) }
    }

    /**
     * 滚动到底部
     */
    private fun scrollToBottom(contentScroll: ScrollView) {
        contentScroll.fullScroll(View.FOCUS_DOWN)
    }

    /**
     * 展示浮窗，不存在则创建
     */
    fun showFloatWindow(context: Context) {
        // Reuses the bound root view; only when none exists is the layout inflated and bound.
        val view: View? = rootView ?: View.inflate(context, R.layout.lc_float_layout, null).also { bindViews(it) }
        if (view != null) {
            // Params are created only once; after that this method neither adds nor updates the
            // view, so later calls leave the window as it is.
            if (layoutParams == null) {
                WindowParams.create().apply {
                    layoutParams = this
                    width = ViewGroup.LayoutParams.MATCH_PARENT
                    height = ViewGroup.LayoutParams.WRAP_CONTENT
                    gravity = Gravity.BOTTOM
                    x = 0
                    // With BOTTOM gravity, y is the distance up from the bottom edge of the
                    // screen.
                    y = view.context.resources.getDimensionPixelOffset(R.dimen.lc_float_bottom_margin)
                    val wm: WindowManager = view.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                    try {
                        // The first show adds the view; an already attached view only gets its
                        // layout updated.
                        if (!view.isAttachedToWindow) {
                            wm.addView(view, this)
                        } else {
                            wm.updateViewLayout(view, this)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * 获取语言列表管理
     */
    fun getLanguageRepo(): LanguageListManager {
        return languageRepoLazy.value
    }

    /**
     * 绑定语言菜单视图并设置取消监听
     */
    fun bindMenuViews(view: View?) {
        if (view != null) {
            menuView = view
            languageList = view.findViewById(R.id.lc_float_language_list)
            menuCancel = view.findViewById(R.id.lc_float_cancel)
        }
        menuCancel?.setOnClickListener(this::onMenuCancel)
    }

    /**
     * 隐藏语言菜单，显示字幕浮窗
     */
    fun showMainView() {
        rootView?.visibility = View.VISIBLE
        menuView?.visibility = View.GONE
    }

    /**
     * 根据语言标签更新显示文本
     */
    fun updateLanguageLabel() {
        languageText?.apply { text = Locale.forLanguageTag(languageTag).displayName }
    }

    /**
     * 显示开始字幕
     */
    @WorkerThread
    fun start(context: Context) {
        // Set before anything is posted, so results that arrive right after start pass the started
        // checks.
        started = true
        getHandler().post { showFloatWindow(context) }
        Log.i("SyteNoSdk", "showStart:")
        // The handler runs the show post before this message because both are queued in order for
        // the same time.
        getHandler().sendMessage(getHandler().obtainMessage(9))
    }

    /**
     * 更新识别结果
     */
    @WorkerThread
    fun onResult(context: Context, result: CaptionResult) {
        if (!started) {
            return
        }
        getHandler().post { showFloatWindow(context) }
        Log.i("SyteNoSdk", "Results:" + result.text)
        // Drops any pending delayed interim message so it cannot be handled after this final
        // result.
        getHandler().removeMessages(12)
        getHandler().sendMessage(getHandler().obtainMessage(10, result))
    }

    /**
     * 延迟展示临时识别结果
     */
    @WorkerThread
    fun onInterimResult(context: Context, interimResults: String) {
        if (!started) {
            return
        }
        getHandler().post { showFloatWindow(context) }
        // Debounce: each interim cancels the pending one and reschedules it, so interims at 0 ms
        // and 100 ms give one message, carrying the second text, at about 400 ms.
        getHandler().removeMessages(12)
        getHandler().sendMessageDelayed(getHandler().obtainMessage(12, interimResults), 300)
    }

    /**
     * 通知浮窗结束当前字幕
     */
    @WorkerThread
    fun stop(context: Context) {
        // Ignored unless start has run.
        if (!started) {
            return
        }
        getHandler().post { showFloatWindow(context) }
        getHandler().sendMessage(getHandler().obtainMessage(13))
    }

    /**
     * 取消按钮点击回调
     */
    private fun onCancelClick(view: View) {
        getHandler().sendMessage(getHandler().obtainMessage(11))
    }

    /**
     * 切换语言按钮点击回调，展示语言列表
     */
    private fun onLanguageClick(view: View) {
        val context = view.context ?: return
        // With no languages there is nothing to pick, so the menu is not shown.
        if (getLanguageRepo().getLanguages().isNullOrEmpty()) {
            return
        }
        var menu: View? = menuView
        // The menu is inflated and bound once, then kept in menuView for later clicks.
        if (menu == null) {
            menu = View.inflate(context, R.layout.lc_float_language_dialog, null)
            bindMenuViews(menu)
            val adapter = languageAdapter
            if (adapter == null) {
                // The adapter is built only when the caption root view exists; otherwise the list
                // is left without one.
                val rootContext = rootView?.context
                if (rootContext != null) {
                    val newAdapter = LanguageAdapter(getLanguageRepo().getLanguages(), LanguageSelectHandler(this))
                    languageList?.layoutManager = LinearLayoutManager(rootContext)
                    languageList?.adapter = newAdapter
                    languageAdapter = newAdapter
                }
            } else {
                // An adapter kept from earlier gets the current language list.
                adapter.items = getLanguageRepo().getLanguages()
                adapter.notifyDataSetChanged()
            }
        }
        if (menu != null) {
            // Hides the caption view so only the menu shows; showMainView reverses this.
            rootView?.visibility = View.GONE
            menu.visibility = View.VISIBLE
            // Fresh params on every open place the menu at its own bottom margin.
            WindowParams.create().apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = ViewGroup.LayoutParams.WRAP_CONTENT
                gravity = Gravity.BOTTOM
                x = 0
                y = menu.context.resources.getDimensionPixelOffset(R.dimen.lc_float_language_bottom_margin)
                val wm: WindowManager = menu.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                try {
                    if (!menu.isAttachedToWindow) {
                        wm.addView(menu, this)
                    } else {
                        wm.updateViewLayout(menu, this)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * 处理浮窗拖动
     */
    private fun onCaptionTouch(view: View?, event: MotionEvent?): Boolean {
        if (event != null) {
            when (event.action) {
                // Records the finger position and the window offset at the start of the drag.
                MotionEvent.ACTION_DOWN -> {
                    lastRawY = event.rawY
                    // Starts from the window's current offset, or 0 if params don't exist yet.
                    windowY = layoutParams?.y?.toFloat() ?: 0f
                }
                MotionEvent.ACTION_MOVE -> {
                    val rawY = event.rawY
                    // y grows upward from the bottom, so a finger moving down lowers it: y 100
                    // with the finger going from 500 to 520 gives windowY 80, moving the window 20
                    // px down.
                    windowY -= rawY - lastRawY
                    lastRawY = rawY
                    rootView?.let {
                        try {
                            layoutParams?.let {
                                it.y = windowY.toInt()
                            }
                            (it.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
                                    .updateViewLayout(it, layoutParams)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }
        // Consuming every event, ACTION_DOWN included, keeps MOVE events coming to this listener.
        return true
    }

    /**
     * 语言选择菜单取消按钮回调
     */
    private fun onMenuCancel(view: View) {
        showMainView()
    }
}
