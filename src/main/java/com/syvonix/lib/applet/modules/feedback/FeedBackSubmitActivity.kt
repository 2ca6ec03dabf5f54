/*
 * The screen's state is the list of chosen pictures, shown in a four-column grid that always ends
 * with an add cell. An image chooser exists only while the applet's home activity for this app id
 * is alive. Its album and camera results come back through onActivityResult into the same
 * callback. Submitting checks the text and the store configuration, disables the button, and
 * uploads the pictures one by one. It then posts a JSON body. Any error re-enables the button and
 * shows the message.
 */
package com.syvonix.lib.applet.modules.feedback

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.drakeet.multitype.MultiTypeAdapter
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApiHandler
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.IntentsKt
import com.syvonix.lib.applet.modules.ext.nullToEmpty
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.feedback.image.ChooseImageCallback
import com.syvonix.lib.applet.modules.feedback.image.ImageChooseFile
import com.syvonix.lib.applet.modules.feedback.image.ImageChooser
import com.syvonix.lib.applet.netdisk.NetDiskManager
import com.syvonix.lib.applet.netdisk.NetDiskUploadResponse
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.rest.model.FeedbackReq
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * The feedback form (extras EXTRA_APP_ID, QUESTION_TYPE and QUESTION_SUB_TYPE_KEY, the name of a
 * [FeedbackType] or empty): the user's words go to the applet's store with the question's type,
 * and the pictures chosen (album or camera, through [ImageChooser]) go first to the store's
 * net-disk, their paths with the words; once the store has them, the flow's screens close and the
 * submitted page opens.
 */
internal class FeedBackSubmitActivity : FeedBackBaseActivity() {

    /** The pictures chosen so far; the grid shows them, then the cell that adds more. */
    private val images = mutableListOf<FeedbackQuestionImg>()
    private val imageAdapter = MultiTypeAdapter()
    /**
     * The chooser stays null when no home activity is found; tapping the add cell then does
     * nothing.
     */
    private var imageChooser: ImageChooser? = null

    private val imageCallback by lazy {
        object : ChooseImageCallback(this, 9) {
            /**
             * Each choice appends to the list, so pictures from earlier choices stay.
             */
            override fun handleImages(list: List<ImageChooseFile>, over: Boolean) {
                // A picture over 10 MB is left out.
                list.filterNot { it.isOver }.forEach { images.add(FeedbackQuestionImg(it.file.absolutePath, it.file.name, true)) }
                showImages()
            }

            override fun handleFail(json: JSONObject) {
            }
        }
    }

    private fun showImages() {
        // A default FeedbackQuestionImg is the add cell, e.g. two pictures give three grid items,
        // the last being the add cell.
        imageAdapter.items = images + FeedbackQuestionImg()
        imageAdapter.notifyDataSetChanged()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the chooser's two request codes are forwarded; other results go to the base class
        // alone.
        if (requestCode == ImageChooser.REQUEST_CODE_PICK_IMAGE || requestCode == ImageChooser.REQUEST_CODE_TAKE_PHOTO) {
            imageChooser?.onActivityResult(requestCode, resultCode, data, imageCallback)
        }
    }

    /** Uploads the pictures one after another to the store's net-disk, then hands over their paths there. */
    private fun upload(config: FinStoreConfig, files: List<FeedbackQuestionImg>, paths: JSONArray,
                       onError: (String) -> Unit, done: (JSONArray) -> Unit) {
        // Recursion on the remaining files: [a, b] uploads a and appends p1, then uploads b and
        // appends p2, then the empty list calls done([p1, p2]). The paths keep the pictures'
        // order. The first failure calls onError and stops the chain, so nothing is submitted.
        val next = files.firstOrNull() ?: return done(paths)
        NetDiskManager.instance.uploadFile(this, config, File(next.getImgPath()), object : FinSimpleCallback<NetDiskUploadResponse>() {
            override fun onSuccess(result: NetDiskUploadResponse) {
                // put returns the same array, so every step appends to one JSONArray.
                upload(config, files.drop(1), paths.put(result.path), onError, done)
            }

            override fun onError(code: Int, error: String?) = onError(error.nullToEmpty())
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fin_applet_activity_feedback_submit)
        // Missing extras become empty strings, and the body still sends them as they are.
        val appId = IntentsKt.getAppId(intent).nullToEmpty()
        val questionType = intent.getStringExtra("QUESTION_TYPE").nullToEmpty()
        val subType = intent.getStringExtra("QUESTION_SUB_TYPE_KEY").nullToEmpty()
        findViewById<NavigationBar>(R.id.navigationBar)
            .setTitle(getString(R.string.fin_applet_more_menu_feedback_and_complaint))
        // The sub type must equal a constant's name exactly; any other value falls through to the
        // questionType check.
        val type = FeedbackType.values().firstOrNull { it.name == subType }
        findViewById<TextView>(R.id.tv_question_type).text = when {
            type != null -> getLocalResString(resources.getIdentifier(type.resName, "string", packageName))
            questionType == "proSuggestion" -> getString(R.string.fin_applet_fdbk_product_suggestions)
            else -> ""
        }
        val finContext = (FinAppEnv.getAppletActivity(appId) as? FinAppHomeActivity)?.getHostRef()?.finContext
        imageChooser = finContext?.let { ImageChooser(this, it, it.appConfig) }
        // Only a tap on the add cell (isImg() false) opens the chooser, offering album and camera.
        // The second handler drops a picture and redraws the grid.
        imageAdapter.register(FeedbackQuestionImg::class.java, ImageAdapter(this, { item ->
            if (!item.isImg()) imageChooser?.chooseImage("chooseImage",
                JSONObject().put("sourceType", JSONArray().put("album").put("camera")), ApiHandler.ApiCallback(imageCallback))
        }, { item ->
            images.remove(item)
            showImages()
        }))
        findViewById<RecyclerView>(R.id.rv_img).apply {
            layoutManager = GridLayoutManager(this@FeedBackSubmitActivity, 4)
            adapter = imageAdapter
        }
        showImages()
        val content = findViewById<EditText>(R.id.et_content)
        val submit = findViewById<Button>(R.id.btn_submit)
        submit.setOnClickListener {
            val text = content.text.toString().trim()
            // The store configuration is read at tap time. If the home activity is gone, the
            // submission is refused with the failure toast.
            val storeConfig = (FinAppEnv.getAppletActivity(appId) as? FinAppHomeActivity)?.finAppInfo?.finStoreConfig
            if (text.isEmpty() || storeConfig == null) {
                Toast.makeText(this, if (text.isEmpty()) R.string.fin_applet_fdbk_content_hint
                    else R.string.fin_applet_fdbk_submit_failed, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The button stays disabled during the upload and the submission so a second tap
            // cannot send twice. Only onError enables it again.
            submit.isEnabled = false
            val onError = { msg: String ->
                runOnUiThread {
                    submit.isEnabled = true
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                }
            }
            // A snapshot of the list, so removing a picture during the upload does not change what
            // is sent.
            upload(storeConfig, images.toList(), JSONArray(), onError) { paths ->
                val body = JSONObject().put("questionType", questionType).put("questionSubType", subType)
                    .put("content", text).put("images", paths)
                // The whole body goes as one string inside FeedbackReq, next to the app id.
                NetDiskManager.instance.submitFeedback(storeConfig, FeedbackReq(appId, body.toString()), {
                    runOnUiThread {
                        finishAll()
                        IntentsKt.startFeedBackSubmitSuccess(this, appId, questionType)
                    }
                }, onError)
            }
        }
    }
}
