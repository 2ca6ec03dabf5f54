/*
 * Relays debugging traffic between this process's WebView devtools endpoints and a remote debug
 * server over WebSockets. startDevTools opens one socket per server URL, and the first to open
 * becomes serverSocket and sends a handshake carrying channelId. Once the inspector reports ready,
 * a local network socket is opened through LocalSocketFactory; openRuntimePage and openDomPage
 * look up a page by title in the local page list and open a socket to it. Server messages are
 * routed by target to those sockets or to the attached Handler, and local replies are wrapped in
 * RemoteMessage and sent back. Messages for a socket that is not open yet are queued per target
 * and flushed when it opens.
 */
package com.syvonix.lib.applet.remotedebug

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.os.Handler
import android.os.Process
import android.os.RemoteException
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.debugger.setup.InspectorSetup
import com.syvonix.lib.applet.debugger.bridge.ChannelNames
import com.syvonix.lib.applet.debugger.bridge.DevToolsStateProvider
import com.syvonix.lib.applet.devtools.message.DevToolsManager
import com.syvonix.lib.applet.debugger.devtools.MethodNames
import com.syvonix.lib.applet.debugger.inspector.protocol.command.CommandPayload
import com.syvonix.lib.applet.debugger.json.ObjectMapper
import com.syvonix.lib.applet.debugger.remotedebug.message.RemoteMessage
import com.syvonix.lib.applet.debugger.remotedebug.message.RemoteMessageBody
import com.syvonix.lib.applet.debugger.remotedebug.protocol.HandshakeFormatter
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.ext.replaceAppName
import com.syvonix.lib.applet.main.loader.FinAppletLoader
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.MainThreadHandler
import com.syvonix.lib.applet.webview.WebView
import com.syvonix.lib.applet.widget.ModalDialog
import java.io.EOFException
import java.io.IOException
import java.net.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * activity is held in a static field of this object; stopDevTools sets it to null when a session
 * ends.
 */
@SuppressLint("StaticFieldLeak")
object RemoteDebugManager {

    /**
     * Selects which pending queue and which lock addPendingMessage and flushPendingMessages use.
     */
    enum class SocketTarget {
        NETWORK,  //用于网络监控
        RUNTIME,  //用于runtime代码
        DOM,      //用于dom结构
    }

    /**
     * The exit dialog currently on screen. showExitDialog does nothing while it is showing, and
     * its dismiss listener clears this field.
     */
    private var currentDialog: Dialog? = null

    private var activity: Activity? = null
    private var host: Host? = null
    /**
     * Set by startDevTools only after both arguments pass validation, and before any socket is
     * opened. It is read by the handshake and by the peerSocketClosed check.
     */
    private lateinit var channelId: String
    /**
     * Becomes true once startDevTools accepts its arguments and false at the very end of
     * stopDevTools. It gates the public entry points, openPage and the inspector onReady callback,
     * so stale callbacks do nothing after a stop.
     */
    @Volatile
    private var enabled: Boolean = false
    /**
     * WebView debugging and InspectorSetup run at most once per process. Later sessions reuse them
     * and rely on networkReady instead.
     */
    private var devToolsInitialized = false
    /**
     * Set on the main thread when the inspector reports ready and never reset. As a result, a
     * later startDevTools connects the network socket at once.
     */
    private var networkReady: Boolean = false
    private var messageHandler: Handler? = null
    /**
     * When true, runtime-target messages from the server go to messageHandler instead of
     * runtimeSocket. startDevTools resets this flag, so setMessageHandler must be called after
     * startDevTools for that routing to apply.
     */
    private var runtimeHandlerAttached = false

    /**
     * A new factory is created for each session and set to null on stop. While it is null,
     * connectToNetworkSocket, requestPageList and openPage do nothing.
     */
    private var socketFactory: LocalSocketFactory? = null
    /**
     * The single server connection that completed the handshake. It stays null while the server
     * URLs are still racing.
     */
    private var serverSocket: WebSocket? = null
    private var networkSocket: WebSocket? = null
    private var runtimeSocket: WebSocket? = null
    private var domSocket: WebSocket? = null

    /**
     * Written by NetworkSocketListener on an OkHttp thread and read on the server-socket reader
     * thread. It decides whether a network message is sent or queued.
     */
    @Volatile
    private var networkSocketOpen = false

    @Volatile
    private var runtimeSocketOpen = false

    /**
     * Holds the title of the open DOM page, not its id. A non-null value means the DOM socket has
     * opened: DOM messages are then sent rather than queued, and openDomPage skips reopening that
     * same title.
     */
    @Volatile
    private var domPageId: String? = null

    /**
     * Lists are only changed while holding the matching lock below. Copy-on-write keeps iteration
     * safe if a reader slips outside it.
     */
    private val pendingNetworkMessages by lazy { CopyOnWriteArrayList<String>() }
    private val pendingRuntimeMessages by lazy { CopyOnWriteArrayList<String>() }
    private val pendingDomMessages by lazy { CopyOnWriteArrayList<String>() }

    /**
     * There is one lock per target, so for each target, flushing the queue and the following live
     * send happen as one unit and keep their order. Nested use from handleDevToolsMessage into
     * flushPendingMessages works because synchronized is reentrant.
     */
    private val networkMessageLock = Any()
    private val runtimeMessageLock = Any()
    private val domMessageLock = Any()

    /**
     * Converts outgoing RemoteMessage objects into JSONObject before they are sent to the server.
     */
    private val objectMapper by lazy { ObjectMapper() }
    /**
     * Used only for the server sockets. Page and network sockets use createOkHttpClient so they
     * connect through the LocalSocketFactory.
     */
    private val okHttpClient: OkHttpClient by lazy {
        // OkHttp sends a ping every 20 seconds. A missing pong fails the socket, which
        // ServerSocketListener.onFailure then reports.
        OkHttpClient.Builder()
            .writeTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .connectTimeout(10, TimeUnit.SECONDS)
            .pingInterval(20, TimeUnit.SECONDS)
            .build()
    }
    /**
     * Server sockets that were started but not yet chosen. The first to open is kept and the rest
     * are closed. If every one fails before any opens, the connect-failure dialog is shown.
     */
    private val connectingServerSockets = mutableListOf<WebSocket>()

    /**
     * This handler later receives Message objects identified by the codes 1, 3, 4 and 5 used in
     * this object.
     */
    fun setMessageHandler(handler: Handler) {
        runtimeHandlerAttached = true
        messageHandler = handler
    }

    /**
     * activity and host are stored before validation so that showIllegalArgument can still show
     * its dialog. Because enabled is still false at that point, the stopDevTools call inside
     * showExitDialog returns at once and leaves them set.
     */
    fun startDevTools(activity: Activity, host: Host, channelId: String?, serverUrls: List<String>?) {
        this.activity = activity
        this.host = host
        if (channelId == null) {
            FLog.e(TAG, "channelId is null!")
            showIllegalArgument()
            return
        }
        if (serverUrls == null || serverUrls.isEmpty()) {
            FLog.e(TAG, "serverUrls is null or empty!")
            showIllegalArgument()
            return
        }
        enabled = true
        // Queues from an earlier session are dropped so that nothing stale reaches the new
        // sockets.
        pendingNetworkMessages.clear()
        pendingRuntimeMessages.clear()
        pendingDomMessages.clear()
        runtimeHandlerAttached = false
        this.channelId = channelId
        socketFactory = LocalSocketFactory()

        // On later sessions this block is skipped, and the listener registered in the first
        // session is the one that keeps firing.
        if (!devToolsInitialized) {
            WebView.setDebuggingEnabled(true)
            InspectorSetup.setup(activity.applicationContext, object : DevToolsStateProvider.Listener {
                override fun onReady() {
                    // onReady is moved to the main thread so networkReady and the connect step are
                    // ordered with the other main-thread calls. enabled is checked again because
                    // the session may have stopped before the inspector became ready.
                    MainThreadHandler.runOnMainThread {
                        networkReady = true
                        if (enabled) {
                            connectToNetworkSocket()
                        }
                    }
                }
            })
            devToolsInitialized = true
        }
        // This covers sessions after the first, where onReady has already fired and will not fire
        // again.
        if (networkReady && networkSocket == null) {
            connectToNetworkSocket()
        }

        // Every URL connects in parallel, and handleServerSocketOpen keeps whichever opens first.
        serverUrls.forEach { connectToServerSocket(it) }

    }

    /**
     * Does nothing unless a session is active. enabled is cleared last, so the steps above it
     * still see an active session.
     */
    fun stopDevTools() {
        if (!enabled) {
            return
        }

        currentDialog?.dismiss()
        currentDialog = null
        activity = null
        host = null
        socketFactory = null
        // Code 4000 marks a close started on this side; ServerSocketListener ignores closes with
        // that code and shows no dialog for them.
        connectingServerSockets.forEach {
            FLog.i(TAG, "close connecting serverSocket:${it.request().url()}")
            it.close(4000, "close connecting serverSocket")
        }
        connectingServerSockets.clear()
        closeServerSocket()
        closeNetworkSocket()
        closeDomSocket()
        closeRuntimeSocket()
        // What code 5 is posted to the handler before the reference is dropped, so this is the
        // handler's last message for the session.
        messageHandler?.let { handler ->
            handler.sendMessage(handler.obtainMessage(5))
        }
        messageHandler = null
        DevToolsManager.reset()
        domPageId = null
        // Queues are cleared under their locks so that an OkHttp thread cannot be flushing or
        // adding at the same moment.
        synchronized(networkMessageLock) {
            pendingNetworkMessages.clear()
        }
        synchronized(runtimeMessageLock) {
            pendingRuntimeMessages.clear()
        }
        synchronized(domMessageLock) {
            pendingDomMessages.clear()
        }
        enabled = false
    }

    /**
     * Always closes the current runtime socket, even for the same title. The page lookup then
     * continues asynchronously in RuntimePageSelectCallback.
     */
    fun openRuntimePage(pageTitle: String) {
        if (!enabled) {
            return
        }

        closeRuntimeSocket()

        requestPageList(RuntimePageSelectCallback(pageTitle))
    }

    fun openDomPage(pageTitle: String) {
        if (!enabled) {
            return
        }

        // Requesting the title already open is a no-op. Any other title drops the current DOM
        // socket and looks the new page up.
        if (pageTitle != domPageId) {
            closeDomSocket()

            requestPageList(DomPageSelectCallback(pageTitle))
        }
    }

    private fun showConnectFailure() {
        showExitDialog(R.string.fin_applet_remote_debug_connect_failure)
    }

    private fun showDisconnected() {
        showExitDialog(R.string.fin_applet_remote_debug_disconnected)
    }

    private fun showIllegalArgument() {
        showExitDialog(R.string.fin_applet_remote_debug_illegal_argument)
    }

    /**
     * Needs both activity and host, and does nothing while a dialog is showing. stopDevTools sets
     * the fields to null, but the lambdas keep the values captured by let, so the dialog and its
     * confirm handler still work.
     */
    private fun showExitDialog(messageRes: Int) {
        activity?.let { activity ->
            host?.let { host ->
                if (currentDialog?.isShowing != true) {
                    stopDevTools()
                    val hintText = activity.getString(R.string.fin_applet_remote_debug_confirm_exit)
                    val bodyText = replaceAppName(
                        hintText, FinAppEnv.finAppConfig.appletText
                    )
                    ModalDialog(activity).apply {
                        currentDialog = this
                        setContentMaxLines(Int.MAX_VALUE)
                        setTitle(messageRes)
                        setContent(bodyText, false, "")
                        setConfirmButton(
                            activity.getString(R.string.fin_applet_confirm),
                            object : ModalDialog.OnConfirmListener {
                                // First waits 250 ms, then marks the loader's service as
                                // connected, then waits another 1000 ms before asking the AIDL
                                // server to finish this applet by appId. appletHome must be a
                                // FinAppletLoader here or the cast throws. A RemoteException is
                                // only printed.
                                override fun onConfirm(text: String, isChecked: Boolean) {
                                    MainThreadHandler.getHandler().postDelayed({
                                        (host.appletHome as FinAppletLoader).setServiceConnected(true)
                                        MainThreadHandler.getHandler().postDelayed({
                                            host.invokeAidlServerApi("finishRunningApplet") { aidlServer ->
                                                try {
                                                    aidlServer.finishRunningApplet(host.appId)
                                                } catch (e: RemoteException) {
                                                    e.printStackTrace()
                                                }
                                            }
                                        }, 1000)
                                    }, 250)
                                }
                            }
                        )
                        // Debugging has already stopped by the time this dialog is shown, so
                        // cancel only leaves the applet running.
                        setCancelButton(activity.getString(R.string.fin_applet_cancel)) {}
                        setOnDismissListener { currentDialog = null }
                        // setCancelable(false) means only the two buttons can dismiss the dialog.
                        setCancelable(false)
                        show()
                    }
                }
            }
        }
    }


    /**
     * Request.Builder.url throws for a URL it cannot parse. In that case the connect-failure
     * dialog is posted, and showing it stops the whole session.
     */
    private fun connectToServerSocket(url: String) {
        if (!enabled) {
            return
        }
        closeServerSocket()
        FLog.i(TAG, "connectToServerSocket url:$url")
        val request = try {
            Request.Builder().url(url).build()
        } catch (e: Exception) {
            e.printStackTrace()
            FLog.e(TAG, "connectToServerSocket error:$e")
            MainThreadHandler.getHandler().post { showConnectFailure() }
            return
        }

        // Uses the shared client, so server traffic goes through normal networking rather than
        // through LocalSocketFactory.
        val socket = okHttpClient.newWebSocket(request, ServerSocketListener(url))
        connectingServerSockets.add(socket)
    }

    private fun closeServerSocket() {
        serverSocket?.close(4000, "close")
        serverSocket = null
    }

    /**
     * Reopens the local inspector socket from scratch, replacing any socket already there.
     */
    private fun connectToNetworkSocket() {
        closeNetworkSocket()

        val socketName = ChannelNames.forKey("_ide_remote")
        socketFactory?.let { factory ->
            val targetUrl = factory.buildUrl(socketName, "inspector", null, null)

            FLog.i(TAG, "connectToNetworkSocket")
            networkSocket = createOkHttpClient(factory)
                .newWebSocket(
                    Request.Builder().url(targetUrl).build(),
                    NetworkSocketListener()
                )
        }
    }

    private fun closeNetworkSocket() {
        networkSocketOpen = false
        networkSocket?.close(4000, "close")
        networkSocket = null
    }

    /**
     * Sends a DOM.documentUpdated event with no id and no params to the server under target "dom".
     * PageSocketListener calls it each time a DOM socket opens.
     */
    private fun notifyDomDocumentUpdated() {
        FLog.i(TAG, "notifyDomDocumentUpdated")
        // With id set to null, the command carries no request id to match against a reply.
        val commandPayload = CommandPayload(id = null, method = "DOM.documentUpdated", params = null)
        val messageBody = RemoteMessageBody(
            target = "dom",
            data = commandPayload
        )
        val message = RemoteMessage(messageBody)
        val jsonNode = objectMapper.convert(message, JSONObject::class.java)
        val jsonString = jsonNode.toString()
        // If serverSocket is null, nothing is sent and the log shows null instead of the send
        // result.
        FLog.i(TAG, "sent to server:$jsonString \n${serverSocket?.send(jsonString)}")
    }

    /**
     * Fetches the page list from the "json" path of this process's webview_devtools_remote_<pid>
     * channel. The body is handed to callback on an OkHttp thread.
     */
    private fun requestPageList(callback: FinSimpleCallback<String>) {
        val processId = Process.myPid()
        val socketName = "webview_devtools_remote_$processId"
        socketFactory?.let { factory ->
            val targetUrl = factory.buildUrl(socketName, "json", null, null)
            val httpClient = createOkHttpClient(factory)
            val request: Request = Request.Builder()
                .url(targetUrl)
                // 覆盖默认的Host请求头
                .header("Host", "")
                .build()
            httpClient.newCall(request).enqueue(PageListCallback(callback))
        }
    }

    /**
     * Any target other than "runtime" is treated as DOM. The title is passed through so the
     * listener can record it as domPageId when the socket opens.
     */
    private fun openPage(target: String, title: String, pageId: String) {
        if (!enabled) {
            return
        }
        // socketName only labels log lines.
        val socketName = if (target == "runtime") "runtimeSocket" else "domSocket"
        val processId = Process.myPid()
        val channelName = "webview_devtools_remote_$processId"
        socketFactory?.let { factory ->
            val targetUrl = factory.buildUrl(channelName, "devtools", "page", pageId)
            FLog.i(TAG, "connectToSocket($target) pageId=$pageId")
            val socket = createOkHttpClient(factory)
                .newWebSocket(
                    Request.Builder().url(targetUrl).build(),
                    PageSocketListener(socketName, target, title)
                )
            // The socket is stored at once, before it opens, so a later close can cancel it while
            // it is still connecting.
            if (target == "runtime") {
                runtimeSocket = socket
            } else {
                domSocket = socket
            }
        }
    }

    private fun closeRuntimeSocket() {
        runtimeSocketOpen = false
        runtimeSocket?.close(4000, "close")
        runtimeSocket = null
    }

    private fun closeDomSocket() {
        // Clearing domPageId makes DOM messages queue again until the next DOM page opens.
        domPageId = null
        domSocket?.close(4000, "close")
        domSocket = null
    }

    /**
     * A new client on every call. factory acts as both socket factory and DNS, and with no
     * proxy every request goes through it.
     */
    private fun createOkHttpClient(factory: LocalSocketFactory): OkHttpClient {
        return OkHttpClient.Builder()
            .socketFactory(factory)
            .dns(factory)
            .proxy(Proxy.NO_PROXY)
            .build()
    }

    private fun addPendingMessage(target: SocketTarget, message: String) {
        when (target) {
            SocketTarget.NETWORK -> {
                synchronized(networkMessageLock) {
                    FLog.i(TAG, "pending network message:$message")
                    pendingNetworkMessages += message
                }
            }

            SocketTarget.RUNTIME -> {
                synchronized(runtimeMessageLock) {
                    FLog.i(TAG, "pending runtime message:$message")
                    pendingRuntimeMessages += message
                }
            }

            SocketTarget.DOM -> {
                synchronized(domMessageLock) {
                    FLog.i(TAG, "pending dom message:$message")
                    pendingDomMessages += message
                }
            }
        }
    }

    /**
     * Sends each queued message through the target's current socket in arrival order, and the
     * queue is cleared after the pass. Callers inside handleDevToolsMessage already hold the same
     * lock.
     */
    private fun flushPendingMessages(target: SocketTarget) {
        when (target) {
            SocketTarget.NETWORK -> {
                synchronized(networkMessageLock) {
                    pendingNetworkMessages.forEach {
                        FLog.i(TAG, "write pending to networkSocket:$it \n${networkSocket?.send(it)}")
                    }
                    pendingNetworkMessages.clear()
                }
            }

            SocketTarget.RUNTIME -> {
                synchronized(runtimeMessageLock) {
                    pendingRuntimeMessages.forEach {
                        FLog.i(TAG, "write pending to runtimeSocket:$it \n${runtimeSocket?.send(it)}")
                    }
                    pendingRuntimeMessages.clear()
                }
            }

            SocketTarget.DOM -> {
                synchronized(domMessageLock) {
                    pendingDomMessages.forEach {
                        FLog.i(TAG, "write pending to domSocket:$it \n${domSocket?.send(it)}")
                    }
                    pendingDomMessages.clear()
                }
            }
        }
    }

    /**
     * Runs on the server socket's reader thread. Type 0, for example
     * {"type":0,"data":{"target":"network","data":{...}}}, forwards the inner data to the socket
     * for that target. Type 2 with event peerSocketClosed shows the disconnected dialog when its
     * channelId matches ours. Any other type is ignored.
     */
    private fun handleDevToolsMessage(text: String) {
        val message = JSONObject(text)
        when (message.optInt("type", -1)) {
            TYPE_ON_MESSAGE -> {
                val payload = message.optJSONObject("data") ?: return
                val data = payload.optJSONObject("data") ?: return
                val jsonString = data.toString()
                when (payload.optString("target")) {
                    "runtime" -> {
                        // With a handler attached, the message goes to the handler as code 1, plus
                        // code 4 when its method equals MethodNames.runtimeEnabled. runtimeSocket
                        // is bypassed in that case.
                        if (runtimeHandlerAttached) {
                            messageHandler?.let { handler ->
                                handler.sendMessage(handler.obtainMessage(1, jsonString))
                                if (payload.optJSONObject("data")?.optString("method") == MethodNames.runtimeEnabled) {
                                    handler.sendMessage(handler.obtainMessage(4, jsonString))
                                }
                            }
                        } else {
                            // Network.* commands are dropped for the runtime and DOM targets;
                            // network traffic only flows through the network socket.
                            if (data.optString("method").startsWith("Network.")) {
                                return
                            }
                            if (runtimeSocketOpen) {
                                // Any queued messages are flushed before the live one, so the page
                                // receives them in arrival order.
                                synchronized(runtimeMessageLock) {
                                    if (pendingRuntimeMessages.isNotEmpty()) {
                                        flushPendingMessages(SocketTarget.RUNTIME)
                                    }
                                    FLog.i(TAG, "write to runtimeSocket:$jsonString \n${runtimeSocket?.send(jsonString)}")
                                }
                            } else {
                                addPendingMessage(SocketTarget.RUNTIME, jsonString)
                            }
                        }
                    }
                    "network" -> {
                        if (networkSocketOpen) {
                            synchronized(networkMessageLock) {
                                if (pendingNetworkMessages.isNotEmpty()) {
                                    flushPendingMessages(SocketTarget.NETWORK)
                                }
                                FLog.i(TAG, "write to networkSocket:$jsonString \n${networkSocket?.send(jsonString)}")
                            }
                        } else {
                            addPendingMessage(SocketTarget.NETWORK, jsonString)
                        }
                    }
                    "dom" -> {
                        if (data.optString("method").startsWith("Network.")) {
                            return
                        }
                        // DOM uses domPageId as its open flag, since there is no separate boolean
                        // for it.
                        if (domPageId != null) {
                            synchronized(domMessageLock) {
                                if (pendingDomMessages.isNotEmpty()) {
                                    flushPendingMessages(SocketTarget.DOM)
                                }
                                FLog.i(TAG, "write to domSocket:$jsonString \n${domSocket?.send(jsonString)}")
                            }
                        } else {
                            addPendingMessage(SocketTarget.DOM, jsonString)
                        }
                    }
                }
            }

            TYPE_ON_EVENT -> {
                val event = message.optJSONObject("data") ?: return
                when (event.optString("event")) {
                    "peerSocketClosed" -> {
                        val payload = event.optJSONObject("data") ?: return
                        val closedChannelId = payload.optString("channelId")
                        // Only a close of our own channel ends the session; closes of other
                        // channels are ignored.
                        if (closedChannelId == channelId) {
                            MainThreadHandler.runOnMainThread { showDisconnected() }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs on the main thread. Only the first socket to open while serverSocket is null goes on to
     * the handshake, and the other attempts are closed with code 4000.
     */
    private fun handleServerSocketOpen(channel: WebSocket) {
        if (serverSocket == null) {
            connectingServerSockets.forEach {
                if (it != channel) {
                    FLog.i(TAG, "close connecting serverSocket:${it.request().url()}")
                    it.close(4000, "close connecting serverSocket")
                }
            }
            connectingServerSockets.clear()
            val registerMessage = HandshakeFormatter.format(channelId)
            // WebSocket.send returns false when the socket is already closing or its outgoing
            // queue is full. Either case is treated as a failed connection.
            val sent = channel.send(registerMessage)
            FLog.i(TAG, "serverSocket send:$registerMessage \n$sent")
            if (!sent) {
                showConnectFailure()
            } else {
                serverSocket = channel
                // DevToolsManager is only given the channel, and code 3 only posted, when a
                // message handler is attached.
                messageHandler?.let { handler ->
                    DevToolsManager.setChannel(channel)
                    handler.sendMessage(handler.obtainMessage(3))
                }
            }
        }
    }

    /**
     * Passes the raw page-list body to callback, or error code 0 when the request fails or the
     * body is null or empty.
     */
    class PageListCallback constructor(private val callback: FinSimpleCallback<String>) : Callback {
        override fun onFailure(call: Call, e: IOException) {
            FLog.e(TAG, "getDebugPageList onFailure error:$e")
            callback.onError(0, e.toString())
        }

        override fun onResponse(call: Call, response: Response) {
            // The return inside also exits onResponse, so onSuccess is not called after onError.
            val json = response.body()?.string().also {
                if (it.isNullOrEmpty()) {
                    callback.onError(0, "json is null or empty")
                    return
                }
            }

            callback.onSuccess(json.toString())
        }
    }

    /**
     * Forwards every text frame from a local runtime or DOM page socket to the server, tagged with
     * target and skipping Network.* methods. onOpen marks that socket open, flushes its queue, and
     * for DOM also records title and sends notifyDomDocumentUpdated.
     */
    class PageSocketListener constructor(
        private val socketName: String,
        private val target: String,
        private val title: String,
    ) : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            FLog.i(TAG, "$socketName onMessage:$text")
            val dataNode = JSONObject(text)
            if (dataNode.optString("method").startsWith("Network.")) {
                return
            }
            val messageBody = RemoteMessageBody(
                target = target,
                data = dataNode
            )
            val message = RemoteMessage(messageBody)
            val jsonNode = objectMapper.convert(message, JSONObject::class.java)
            val jsonString = jsonNode.toString()
            FLog.i(TAG, "sent to server:$jsonString \n${serverSocket?.send(jsonString)}")
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            FLog.i(TAG, "$socketName onMessage bytes:$bytes")
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            FLog.i(TAG, "$socketName onClosing code:$code, reason:$reason")
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            FLog.i(TAG, "$socketName onClosed code:$code, reason:$reason")
        }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            FLog.i(TAG, "$socketName onOpen")
            if (target == "runtime") {
                runtimeSocketOpen = true
                flushPendingMessages(SocketTarget.RUNTIME)
            } else {
                // domPageId is set before the flush so that DOM messages arriving during the flush
                // are sent rather than queued.
                domPageId = title
                flushPendingMessages(SocketTarget.DOM)
                notifyDomDocumentUpdated()
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // An EOFException is logged at info level as an ordinary end of stream.
            if (t is EOFException) {
                FLog.i(TAG, "$socketName onFailure(EOF close)")
                return
            }
            FLog.e(TAG, "$socketName onFailure error:$t, response:$response")
        }
    }

    /**
     * Watches one server URL. Closes with code 4000 are ones this object started, so they are
     * ignored, and only other codes lead to the disconnected dialog. Both onClosing and onClosed
     * can fire for one close; the dialog check in showExitDialog and the early return in
     * stopDevTools keep the second call from doing anything.
     */
    class ServerSocketListener(private val url: String) : WebSocketListener() {
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            FLog.i(TAG, "serverSocket:$url onClosing code:$code, reason:$reason")
            if (code == 4000) {
                return
            }

            MainThreadHandler.runOnMainThread {
                closeServerSocket()
                showDisconnected()
            }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            FLog.i(TAG, "serverSocket:$url onClosed code:$code, reason:$reason")
            if (code == 4000) {
                return
            }

            MainThreadHandler.runOnMainThread {
                closeServerSocket()
                showDisconnected()
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            FLog.i(TAG, "serverSocket onMessage:$text")
            handleDevToolsMessage(text)
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            FLog.i(TAG, "serverSocket onMessage bytes:$bytes")
        }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            FLog.i(TAG, "serverSocket:$url onOpen")
            // Opening is handed to the main thread so that racing URLs are resolved one at a time
            // against serverSocket.
            MainThreadHandler.runOnMainThread {
                handleServerSocketOpen(webSocket)
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            FLog.e(TAG, "serverSocket:$url onFailure error:$t, response:$response")
            MainThreadHandler.runOnMainThread {
                // Before a server socket is chosen, only the last failing attempt triggers the
                // failure dialog. Afterwards, failures of sockets other than serverSocket are
                // ignored.
                if (serverSocket == null) {
                    connectingServerSockets.remove(webSocket)
                    if (connectingServerSockets.isEmpty()) {
                        showConnectFailure()
                    }
                } else {
                    if (webSocket == serverSocket) {
                        closeServerSocket()
                        showDisconnected()
                    }
                }
            }
        }
    }

    /**
     * Wraps every text frame from the local inspector socket with target "network" and sends it to
     * the server. Unlike page sockets, nothing is filtered here.
     */
    class NetworkSocketListener : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            FLog.i(TAG, "networkSocket onMessage:$text")

            val messageBody = RemoteMessageBody(
                target = "network",
                data = JSONObject(text)
            )
            val message = RemoteMessage(messageBody)
            val jsonNode = objectMapper.convert(message, JSONObject::class.java)
            val jsonString = jsonNode.toString()
            FLog.i(TAG, "sent to server:$jsonString \n${serverSocket?.send(jsonString)}")
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            FLog.i(TAG, "networkSocket onMessage bytes:$bytes")
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            FLog.i(TAG, "networkSocket onClosing code:$code, reason:$reason")
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            FLog.i(TAG, "networkSocket onClosed code:$code, reason:$reason")
        }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            FLog.i(TAG, "networkSocket onOpen")
            // The open flag is set before the flush, so messages arriving meanwhile go to the lock
            // and are sent after the queued ones.
            networkSocketOpen = true
            flushPendingMessages(SocketTarget.NETWORK)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            FLog.e(TAG, "networkSocket onFailure error:$t, response:$response")
        }
    }

    /**
     * Opens the runtime socket for the first listed page whose title matches exactly. If no page
     * matches, nothing happens.
     */
    class RuntimePageSelectCallback constructor(private val title: String) :
        FinSimpleCallback<String>() {
        override fun onSuccess(json: String) {
            val pageList = JSONArray(json)
            for (i in 0 until pageList.length()) {
                val page = pageList.optJSONObject(i)
                if (page?.optString("title") == title) {
                    MainThreadHandler.runOnMainThread { openPage("runtime", title, page.optString("id")) }
                    return
                }
            }
        }
    }

    /**
     * Same lookup as RuntimePageSelectCallback, but opens the DOM socket instead.
     */
    class DomPageSelectCallback constructor(private val title: String) :
        FinSimpleCallback<String>() {
        override fun onSuccess(json: String) {
            val pageList = JSONArray(json)
            for (i in 0 until pageList.length()) {
                val page = pageList.optJSONObject(i)
                if (page?.optString("title") == title) {
                    MainThreadHandler.runOnMainThread { openPage("dom", title, page.optString("id")) }
                    return
                }
            }
        }
    }

    private const val TAG = "RemoteDebugManager"
    /**
     * Compared against the "type" field of server messages in handleDevToolsMessage; any other
     * value is ignored.
     */
    private const val TYPE_ON_MESSAGE = 0
    private const val TYPE_ON_EVENT = 2
}
