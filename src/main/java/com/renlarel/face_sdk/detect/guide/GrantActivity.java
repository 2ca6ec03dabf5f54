/*
 * Shows the consent screen that comes before a face liveness check. It restyles the screen from
 * resolved colours and drawables, turns the agreement and credit texts into links, and enables the
 * start button only once the agreement is accepted. On start it opens the detection activity that
 * matches the liveness type, or reports an illegal parameter and closes. Every step (enter, agree,
 * disagree, pass, exit) is logged as a JSON track event through LogBuffer. All these events share
 * the static Analytics counter and last-event fields with the rest of the SDK.
 */
package com.renlarel.face_sdk.detect.guide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renlarel.face_sdk.R;
import com.renlarel.face_sdk.CustomToast;
import com.renlarel.face_sdk.detect.agreement.UserAgreementActivity;
import com.renlarel.face_sdk.LivenessPrefs;
import com.renlarel.face_sdk.PrefsStore;
import com.renlarel.face_sdk.ErrorCode;
import com.renlarel.face_sdk.listener.RenlaRelLiveLocalFileInfo;
import com.renlarel.face_sdk.GrantLayoutRunnable;
import com.renlarel.face_sdk.Analytics;
import com.renlarel.face_sdk.ResourceFileLocator;
import com.renlarel.face_sdk.AppContextHolder;
import com.renlarel.face_sdk.DisplayUtil;
import com.renlarel.face_sdk.LogBuffer;
import com.renlarel.face_sdk.LivenessSession;

import java.util.UUID;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONException;
import org.json.JSONObject;

public class GrantActivity extends Activity implements View.OnClickListener {
    /**
     * Used as the zero inset for the edges of drawable layers that are never shifted.
     */
    public static final int ZERO = 0x0;

    public RelativeLayout imageLayout;
    public ImageView centerImage;

    public CheckBox agreementCheckBox;
    public CheckBox creditCheckBox;
    public LinearLayout agreementHotArea;
    public LinearLayout creditHotArea;

    public RelativeLayout mainLayout;
    public ImageView poweredByImage;
    public LinearLayout agreementLayout;
    public LinearLayout creditLayout;
    public TextView tipsText;
    public TextView agreementText;
    public TextView creditText;
    public Button beginDetectButton;
    public TextView verifyTitle;

    /**
     * Starting state of the agreement checkbox and of the start button's activated flag, read from
     * the launch intent.
     */
    public boolean protocolStatus = false;
    /**
     * Chooses the detection screen in onClick: 1, 2 and 3 each open an activity, and any other
     * value ends the session with error 4200. It is also copied into every analytics event.
     */
    public int livenessType;
    /**
     * Passed on unchanged to the detection activity. It defaults to 0 when the extra is missing.
     */
    public int verticalCheckType;

    public LinearLayout leftBar;
    public TextView titleText;
    public String logoFileName = "";
    public String language;
    public String country;
    public String bizToken;
    public GLSurfaceView glView;
    /**
     * Read only from the launch intent and forwarded to the detection activity. The static start
     * helper never sets it, so it is null on that path.
     */
    public String videoKey;

    /**
     * Created in onCreate and dropped in onDestroy. The agreement hint toast does not use it; that
     * toast lives in the static CustomToast.toast.
     */
    public CustomToast toastManager;

    /**
     * Builds the start button's enabled look: twelve stacked pill shapes with a 40dp corner
     * radius. Layer i is inset i dp from the bottom, so the lowest strip shows only the faintest
     * layer and each strip above it adds one more. This makes a shadow below the face that grows
     * more opaque toward the face. The top layer carries the given colour.
     */
    public final Drawable createBackground(int color) {
        // The radius is converted to pixels once and used for all eight corner values, so each
        // corner is a circular arc of equal size.
        int outRadius = DisplayUtil.dpToPx(this, 40.0f);
        float[] outRadiusBuilder = new float[] {outRadius, outRadius, outRadius, outRadius, outRadius, outRadius, outRadius, outRadius};
        RoundRectShape rs1 = new RoundRectShape(outRadiusBuilder, null, null);
        RoundRectShape rs2 = new RoundRectShape(outRadiusBuilder, null, null);
        RoundRectShape rs3 = new RoundRectShape(outRadiusBuilder, null, null);
        RoundRectShape rs4 = new RoundRectShape(outRadiusBuilder, null, null);
        RoundRectShape rs5 = new RoundRectShape(outRadiusBuilder, null, null);
        RoundRectShape rs6 = new RoundRectShape(outRadiusBuilder, null, null);
        RoundRectShape rs7 = new RoundRectShape(outRadiusBuilder, null, null);
        RoundRectShape rs8 = new RoundRectShape(outRadiusBuilder, null, null);
        RoundRectShape rs9 = new RoundRectShape(outRadiusBuilder, null, null);
        RoundRectShape rs10 = new RoundRectShape(outRadiusBuilder, null, null);
        RoundRectShape rs11 = new RoundRectShape(outRadiusBuilder, null, null);
        RoundRectShape rs12 = new RoundRectShape(outRadiusBuilder, null, null);

        // Layers 1 to 11 keep the same RGB and raise only the alpha, from 0x05 up to 0xF5, which
        // builds the gradient of the shadow band.
        ShapeDrawable sd1 = new ShapeDrawable();
        sd1.setShape(rs1);
        sd1.getPaint().setStyle(Paint.Style.FILL);
        sd1.getPaint().setColor(Color.parseColor("#05E0E3E5"));

        ShapeDrawable sd2 = new ShapeDrawable();
        sd2.setShape(rs2);
        sd2.getPaint().setStyle(Paint.Style.FILL);
        sd2.getPaint().setColor(Color.parseColor("#1FE0E3E5"));

        ShapeDrawable sd3 = new ShapeDrawable();
        sd3.setShape(rs3);
        sd3.getPaint().setStyle(Paint.Style.FILL);
        sd3.getPaint().setColor(Color.parseColor("#42E0E3E5"));

        ShapeDrawable sd4 = new ShapeDrawable();
        sd4.setShape(rs4);
        sd4.getPaint().setStyle(Paint.Style.FILL);
        sd4.getPaint().setColor(Color.parseColor("#61E0E3E5"));

        ShapeDrawable sd5 = new ShapeDrawable();
        sd5.setShape(rs5);
        sd5.getPaint().setStyle(Paint.Style.FILL);
        sd5.getPaint().setColor(Color.parseColor("#7AE0E3E5"));

        ShapeDrawable sd6 = new ShapeDrawable();
        sd6.setShape(rs6);
        sd6.getPaint().setStyle(Paint.Style.FILL);
        sd6.getPaint().setColor(Color.parseColor("#8AE0E3E5"));

        ShapeDrawable sd7 = new ShapeDrawable();
        sd7.setShape(rs7);
        sd7.getPaint().setStyle(Paint.Style.FILL);
        sd7.getPaint().setColor(Color.parseColor("#A3E0E3E5"));

        ShapeDrawable sd8 = new ShapeDrawable();
        sd8.setShape(rs8);
        sd8.getPaint().setStyle(Paint.Style.FILL);
        sd8.getPaint().setColor(Color.parseColor("#B8E0E3E5"));

        ShapeDrawable sd9 = new ShapeDrawable();
        sd9.setShape(rs9);
        sd9.getPaint().setStyle(Paint.Style.FILL);
        sd9.getPaint().setColor(Color.parseColor("#CCE0E3E5"));

        ShapeDrawable sd10 = new ShapeDrawable();
        sd10.setShape(rs10);
        sd10.getPaint().setStyle(Paint.Style.FILL);
        sd10.getPaint().setColor(Color.parseColor("#E0E0E3E5"));

        ShapeDrawable sd11 = new ShapeDrawable();
        sd11.setShape(rs11);
        sd11.getPaint().setStyle(Paint.Style.FILL);
        sd11.getPaint().setColor(Color.parseColor("#F5E0E3E5"));

        // Only the last layer takes the caller's colour. Because it has the largest bottom inset,
        // it sits highest and forms the visible face of the button.
        ShapeDrawable sd12 = new ShapeDrawable();
        sd12.setShape(rs12);
        sd12.getPaint().setStyle(Paint.Style.FILL);
        sd12.getPaint().setColor(color);

        Drawable[] layergd = new Drawable[] {
            sd1, sd2, sd3, sd4, sd5, sd6, sd7, sd8, sd9, sd10, sd11, sd12
        };

        // Layer order matters: index 0 is drawn first (bottom), so the caller-coloured layer 11 is
        // painted over all the shadow layers.
        LayerDrawable finalResult = new LayerDrawable(layergd);
        finalResult.setLayerInset(0, ZERO, ZERO, ZERO, ZERO);
        // Example: at density 2.0 layer 1 stops 2px above the bottom and layer 11 stops 22px above
        // it. This leaves an 11dp band where the lower layers show through.
        finalResult.setLayerInset(1, ZERO, ZERO, ZERO, DisplayUtil.dpToPx(this, 1.0f));
        finalResult.setLayerInset(2, ZERO, ZERO, ZERO, DisplayUtil.dpToPx(this, 2.0f));
        finalResult.setLayerInset(3, ZERO, ZERO, ZERO, DisplayUtil.dpToPx(this, 3.0f));
        finalResult.setLayerInset(4, ZERO, ZERO, ZERO, DisplayUtil.dpToPx(this, 4.0f));
        finalResult.setLayerInset(5, ZERO, ZERO, ZERO, DisplayUtil.dpToPx(this, 5.0f));
        finalResult.setLayerInset(6, ZERO, ZERO, ZERO, DisplayUtil.dpToPx(this, 6.0f));
        finalResult.setLayerInset(7, ZERO, ZERO, ZERO, DisplayUtil.dpToPx(this, 7.0f));
        finalResult.setLayerInset(8, ZERO, ZERO, ZERO, DisplayUtil.dpToPx(this, 8.0f));
        finalResult.setLayerInset(9, ZERO, ZERO, ZERO, DisplayUtil.dpToPx(this, 9.0f));
        finalResult.setLayerInset(10, ZERO, ZERO, ZERO, DisplayUtil.dpToPx(this, 10.0f));
        finalResult.setLayerInset(11, ZERO, ZERO, ZERO, DisplayUtil.dpToPx(this, 11.0f));
        return finalResult;
    }

    /**
     * Routes clicks by view id across four targets: the agreement hot area, the credit hot area,
     * the start button, and the back bar or title. Ids that match none of them are ignored.
     */
    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // The whole hot area toggles the agreement, not just the checkbox. The button's activated
        // flag is kept equal to the checkbox, because the start button checks activation and not
        // the checkbox.
        if (viewId == R.id.linearlayout_checkbox_hot_area) {
            if (!agreementCheckBox.isChecked()) {
                // Each event sets the shared project name, gets a fresh random event_id, and
                // pre-increments the static eventIndex. If the SDK has logged 4 events so far,
                // this one gets index 5 and the counter stays at 5.
                Analytics.project = "RenlaRelZFAC";
                JSONObject event;
                try {
                    event = new JSONObject();
                    event.put("type", "track");
                    event.put("project", Analytics.project);
                    event.put("event_id", UUID.randomUUID().toString());
                    event.put("time", System.currentTimeMillis());
                    event.put("event", "agree_agreement");
                    JSONObject properties = new JSONObject();
                    properties.put("liveness", this.livenessType);
                    properties.put("biz_token", this.bizToken);
                    properties.put("try_times", 0);
                    properties.put("index", ++Analytics.eventIndex);
                    event.put("properties", properties);
                    Analytics.lastEvent = "agree_agreement";
                } catch (JSONException e) {
                    // If building the JSON fails, event becomes null and lastEvent is left
                    // unchanged. The null is still handed to enqueueLog.
                    e.printStackTrace();
                    event = null;
                }
                LogBuffer.enqueueLog(event);
                // The log is queued before the UI changes, so the event records the action even if
                // the view update is later changed.
                beginDetectButton.setActivated(true);
                agreementCheckBox.setChecked(true);
            } else {
                Analytics.project = "RenlaRelZFAC";
                JSONObject event;
                try {
                    event = new JSONObject();
                    event.put("type", "track");
                    event.put("project", Analytics.project);
                    event.put("event_id", UUID.randomUUID().toString());
                    event.put("time", System.currentTimeMillis());
                    event.put("event", "disagree_agreement");
                    JSONObject properties = new JSONObject();
                    properties.put("liveness", this.livenessType);
                    properties.put("biz_token", this.bizToken);
                    properties.put("try_times", 0);
                    properties.put("index", ++Analytics.eventIndex);
                    event.put("properties", properties);
                    Analytics.lastEvent = "disagree_agreement";
                } catch (JSONException e) {
                    e.printStackTrace();
                    event = null;
                }
                LogBuffer.enqueueLog(event);
                beginDetectButton.setActivated(false);
                agreementCheckBox.setChecked(false);
            }
            return;
        }
        // The credit checkbox only flips. It logs nothing and does not affect whether detection
        // may start; its state is saved when detection starts.
        if (viewId == R.id.linearlayout_checkbox_hot_credit) {
            creditCheckBox.setChecked(!creditCheckBox.isChecked());
            return;
        }
        if (viewId == R.id.bt_renlarel_liveness_begin_detect) {
            // The activated flag is the gate here. It is set by the agreement toggle, by
            // protocolStatus, or in onCreate when only a credit URL exists.
            if (!beginDetectButton.isActivated()) {
                Context applicationContext = getApplicationContext();
                // The agreement hint toast is created once and shared
                if (CustomToast.toast == null) {
                    Toast toast = new Toast(applicationContext);
                    toast.setView(((LayoutInflater) applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.renlarel_liveness_agreement_toast, null));
                    // Centred, then moved 250px down from centre.
                    toast.setGravity(Gravity.CENTER, 0, 250);
                    toast.setDuration(Toast.LENGTH_SHORT);
                    CustomToast.toast = toast;
                }
                CustomToast.toast.show();
                return;
            }
            // Saves the credit choice as 1 or 0 under a fixed key before leaving, so later code
            // can read it from PrefsStore.
            PrefsStore.put(this, "renlarel_liveness_credit_checked", (creditCheckBox.isChecked() ? 1 : 0));
            // The bizToken and liveness type are not put on this intent. Only these five extras
            // travel to the detection screen.
            Intent intent = new Intent();
            intent.putExtra("verticalCheckType", this.verticalCheckType);
            intent.putExtra("logoFileName", this.logoFileName);
            intent.putExtra("language", this.language);
            intent.putExtra("country", this.country);
            intent.putExtra("videoKey", this.videoKey);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Types 1, 2 and 3 each log pass_guide_page with identical properties; they differ
            // only in the activity class named by string.
            if (livenessType == 1) {
                Analytics.project = "RenlaRelZFAC";
                JSONObject event;
                try {
                    event = new JSONObject();
                    event.put("type", "track");
                    event.put("project", Analytics.project);
                    event.put("event_id", UUID.randomUUID().toString());
                    event.put("time", System.currentTimeMillis());
                    event.put("event", "pass_guide_page");
                    JSONObject properties = new JSONObject();
                    properties.put("liveness", this.livenessType);
                    properties.put("biz_token", this.bizToken);
                    properties.put("try_times", 0);
                    properties.put("index", ++Analytics.eventIndex);
                    event.put("properties", properties);
                    Analytics.lastEvent = "pass_guide_page";
                } catch (JSONException e) {
                    e.printStackTrace();
                    event = null;
                }
                LogBuffer.enqueueLog(event);
                intent.setClassName(this, "com.renlarel.face_sdk.detect.fmp.FmpLivenessActivity");
            } else if (livenessType == 2) {  // Action
                Analytics.project = "RenlaRelZFAC";
                JSONObject event;
                try {
                    event = new JSONObject();
                    event.put("type", "track");
                    event.put("project", Analytics.project);
                    event.put("event_id", UUID.randomUUID().toString());
                    event.put("time", System.currentTimeMillis());
                    event.put("event", "pass_guide_page");
                    JSONObject properties = new JSONObject();
                    properties.put("liveness", this.livenessType);
                    properties.put("biz_token", this.bizToken);
                    properties.put("try_times", 0);
                    properties.put("index", ++Analytics.eventIndex);
                    event.put("properties", properties);
                    Analytics.lastEvent = "pass_guide_page";
                } catch (JSONException e) {
                    e.printStackTrace();
                    event = null;
                }
                LogBuffer.enqueueLog(event);
                intent.setClassName(this, "com.renlarel.face_sdk.detect.action.ActionLivenessActivity");
            } else if (livenessType == 3) {  // colorful
                Analytics.project = "RenlaRelZFAC";
                JSONObject event;
                try {
                    event = new JSONObject();
                    event.put("type", "track");
                    event.put("project", Analytics.project);
                    event.put("event_id", UUID.randomUUID().toString());
                    event.put("time", System.currentTimeMillis());
                    event.put("event", "pass_guide_page");
                    JSONObject properties = new JSONObject();
                    properties.put("liveness", this.livenessType);
                    properties.put("biz_token", this.bizToken);
                    properties.put("try_times", 0);
                    properties.put("index", ++Analytics.eventIndex);
                    event.put("properties", properties);
                    Analytics.lastEvent = "pass_guide_page";
                } catch (JSONException e) {
                    e.printStackTrace();
                    event = null;
                }
                LogBuffer.enqueueLog(event);
                intent.setClassName(this, "com.renlarel.face_sdk.detect.color.FmpColorfulActivity");
            } else {
                // An unknown liveness type logs exit_guide_page, ends the session with code 4200
                // and a message naming livenesstype, and finishes without starting any activity.
                Analytics.project = "RenlaRelZFAC";
                JSONObject event;
                try {
                    event = new JSONObject();
                    event.put("type", "track");
                    event.put("project", Analytics.project);
                    event.put("event_id", UUID.randomUUID().toString());
                    event.put("time", System.currentTimeMillis());
                    event.put("event", "exit_guide_page");
                    JSONObject properties = new JSONObject();
                    properties.put("liveness", this.livenessType);
                    properties.put("biz_token", this.bizToken);
                    properties.put("try_times", 0);
                    properties.put("index", ++Analytics.eventIndex);
                    event.put("properties", properties);
                    Analytics.lastEvent = "exit_guide_page";
                } catch (JSONException e) {
                    e.printStackTrace();
                    event = null;
                }
                LogBuffer.enqueueLog(event);
                LivenessSession.SingletonHolder.instance.finishDetect(4200, String.format("ILLEGAL_PARAMETER:{%s}", "livenesstype"), "");
                finish();
                return;
            }
            // This is reached only from types 1 to 3. Finishing right after the start removes the
            // consent screen from the back stack.
            startActivity(intent);
            finish();
            return;
        }
        // The left bar and the title act like the back key and cancel the session.
        if (viewId == R.id.ll_bar_left || viewId == R.id.tv_bar_title) {
            cancelAndFinish();
            return;
        }
    }

    /**
     * Applies the locale before inflating so the layout's strings resolve in the requested
     * language. It then reads the intent extras, styles the views, sets the agreement and credit
     * visibility from the stored URLs, and logs enter_guide_page.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        // This local copy feeds setLocale; the field of the same name is assigned from the same
        // extra further down.
        String language = getIntent().getStringExtra("language");
        this.country = getIntent().getStringExtra("country");
        PrefsStore.setLocale (this, language, country);
        setContentView (R.layout.renlarel_liveness_guide_activity);

        // When the liveness config asks for it, FLAG_SECURE blocks screenshots and screen
        // recording of this window.
        if (LivenessPrefs.getLivenessConfig(this).secureWindow) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        this.protocolStatus = getIntent().getBooleanExtra("protocol_status", false);
        // If the intent carries no liveness_type, type 2 is used.
        this.livenessType = getIntent().getIntExtra("liveness_type", 2);
        this.verticalCheckType = getIntent().getIntExtra("verticalCheckType", 0);
        this.logoFileName = getIntent().getStringExtra("logoFileName");
        this.language = getIntent().getStringExtra("language");
        this.videoKey = getIntent().getStringExtra("videoKey");

        this.mainLayout = (RelativeLayout)findViewById(R.id.rl_renlarel_liveness_guide_main);
        this.agreementCheckBox = (CheckBox)findViewById(R.id.cb_renlarel_liveness_user_agreement);
        this.creditCheckBox = (CheckBox)findViewById(R.id.cb_renlarel_liveness_user_credit);
        this.beginDetectButton = findViewById(R.id.bt_renlarel_liveness_begin_detect);
        this.beginDetectButton.setOnClickListener(this);
        // A StateListDrawable uses the first entry whose state set matches, so the order of
        // addState calls decides the look.
        StateListDrawable background = new StateListDrawable();
        int normalColor = getResources().getColor(AppContextHolder.resolver(this).getColorId(getResources().getString(R.string.key_liveness_detect_button_normal_bg_color)));
        int outRadius = DisplayUtil.dpToPx(this, 40.0f);
        float[] outRadiusBuilder = new float[] {outRadius, outRadius, outRadius, outRadius, outRadius, outRadius, outRadius, outRadius};
        ShapeDrawable normalShape = new ShapeDrawable();
        normalShape.setShape(new RoundRectShape(outRadiusBuilder, null, null));
        normalShape.getPaint().setStyle(Paint.Style.FILL);
        normalShape.getPaint().setColor(normalColor);
        ShapeDrawable shadowShape = new ShapeDrawable();
        shadowShape.setShape(new RoundRectShape(outRadiusBuilder, null, null));
        shadowShape.getPaint().setStyle(Paint.Style.FILL);
        shadowShape.getPaint().setColor(Color.parseColor("#05E0E3E5"));
        // The disabled look has only two layers: the faintest shadow shape under the normal-colour
        // face, which is inset 11dp from the bottom to line up with the enabled layers.
        LayerDrawable normalBackground = new LayerDrawable(new Drawable[] {shadowShape, normalShape});
        normalBackground.setLayerInset(0, ZERO, ZERO, ZERO, ZERO);
        normalBackground.setLayerInset(1, ZERO, ZERO, ZERO, DisplayUtil.dpToPx(this, 11.0f));
        // When the button is not activated this entry matches first, so pressing a disabled button
        // does not change its look.
        background.addState(new int[] {-android.R.attr.state_activated}, normalBackground);
        // Reached only when the button is activated and pressed.
        background.addState(new int[] {android.R.attr.state_pressed}, createBackground(getResources().getColor(AppContextHolder.resolver(this).getColorId(getResources().getString(R.string.key_liveness_detect_button_highlight_bg_color)))));
        // The empty state set matches anything, so an activated button that is not pressed falls
        // through to the selected colour.
        background.addState(new int[] {}, createBackground(getResources().getColor(AppContextHolder.resolver(this).getColorId(getResources().getString(R.string.key_liveness_detect_button_selected_bg_color)))));

        beginDetectButton.setBackground(background);
        this.beginDetectButton.setTextColor (getResources().getColor(AppContextHolder.resolver(this).getColorId(getResources().getString(R.string.key_liveness_detect_button_text_color))));
        this.agreementHotArea = findViewById(R.id.linearlayout_checkbox_hot_area);
        this.agreementHotArea.setOnClickListener(this);
        this.creditHotArea = findViewById(R.id.linearlayout_checkbox_hot_credit);
        this.creditHotArea.setOnClickListener(this);
        this.agreementText = (TextView)findViewById(R.id.tv_user_agreement);
        // A transparent highlight hides the background flash that LinkMovementMethod would show
        // when a link is tapped.
        this.agreementText.setHighlightColor(getResources().getColor(android.R.color.transparent));
        this.agreementText.setTextColor(getResources().getColor(AppContextHolder.resolver(this).getColorId(getResources().getString(R.string.key_liveness_guide_read_color))));
        this.creditText = (TextView)findViewById(R.id.tv_user_credit);
        this.creditText.setHighlightColor(getResources().getColor(android.R.color.transparent));
        this.creditText.setTextColor(getResources().getColor(AppContextHolder.resolver(this).getColorId(getResources().getString(R.string.key_liveness_guide_read_color))));
        // Both texts link to UserAgreementActivity. Each passes its own stored URL, which is an
        // empty string when none was saved.
        linkAgreementText(agreementText, agreementText.getText().toString(), (String)PrefsStore.get(this, "renlarel_liveness_agreeUrl", ""));
        linkAgreementText(creditText, creditText.getText().toString(), (String)PrefsStore.get(this, "renlarel_liveness_creditUrl", ""));
        this.leftBar = findViewById(R.id.ll_bar_left);
        this.leftBar.setOnClickListener(this);
        this.titleText = findViewById(R.id.tv_bar_title);
        this.titleText.setOnClickListener(this);
        this.tipsText = (TextView)findViewById(R.id.tv_renlarel_liveness_guide_tips);
        this.tipsText.setTextColor(getResources().getColor(AppContextHolder.resolver(this).getColorId(getResources().getString(R.string.key_liveness_guide_remindtext_color))));
        this.verifyTitle = (TextView)findViewById(R.id.tv_verify_title);
        this.verifyTitle.setText(getResources().getString(R.string.grant_title));
        this.imageLayout = (RelativeLayout)findViewById(R.id.rl_renlarel_liveness_image);
        this.centerImage = (ImageView)findViewById(R.id.iv_renlarel_liveness_image);
        Drawable image = new ResourceFileLocator(this).loadDrawable(getResources().getString(R.string.key_agreement_image_center));
        this.centerImage.setImageDrawable(image);
        // These two must agree, because onClick reads the button's activated flag and toggles
        // based on the checkbox.
        beginDetectButton.setActivated (this.protocolStatus);
        agreementCheckBox.setChecked (this.protocolStatus);
        this.agreementLayout = (LinearLayout) findViewById(R.id.ll_renlarel_liveness_agreement);
        this.creditLayout = (LinearLayout) findViewById(R.id.ll_renlarel_liveness_credit);
        this.poweredByImage = (ImageView)findViewById(R.id.iv_renlarel_powerby);
        // Option code 1 hides the powered-by image. Code 2 hides it unless logoFileName resolves
        // to a drawable, and then shows that drawable instead. Any other code keeps the layout's
        // own visibility.
        int currentOptionCode = LivenessPrefs.getOptionCode(this);
        if (currentOptionCode == 1) {
            this.poweredByImage.setVisibility(View.GONE);
        } else if (currentOptionCode == 2) {
            this.poweredByImage.setVisibility(View.GONE);
            // A resolver result of -1 means no drawable was found, and the image stays hidden.
            if (!"".equals(logoFileName)) {
                int resId = AppContextHolder.resolver(this).getDrawableId(logoFileName);
                if (resId != -1) {
                    Drawable drawable = getResources().getDrawable(resId);
                    this.poweredByImage.setImageDrawable(drawable);
                    this.poweredByImage.setVisibility(View.VISIBLE);
                }
            }
        }

        // Missing URLs read as an empty string through the default value, so missing and empty are
        // treated the same.
        boolean emptyAgreeUrl = TextUtils.isEmpty((String)PrefsStore.get(this, "renlarel_liveness_agreeUrl", ""));
        boolean emptyCreditUrl = TextUtils.isEmpty((String)PrefsStore.get(this, "renlarel_liveness_creditUrl", ""));
        // When both URLs are empty nothing is changed, and both rows keep their visibility from
        // the layout.
        if (!(emptyAgreeUrl && emptyCreditUrl)) {
            if ((!emptyAgreeUrl) && emptyCreditUrl) {
                agreementLayout.setVisibility(View.VISIBLE);
                creditLayout.setVisibility(View.INVISIBLE);
            } else if (emptyAgreeUrl && (!emptyCreditUrl)) {
                // With no agreement link to accept, the start button is activated straight away,
                // whatever protocolStatus said.
                beginDetectButton.setActivated(true);
                agreementLayout.setVisibility(View.INVISIBLE);
                creditLayout.setVisibility(View.VISIBLE);
                // The credit row is centred on its own instead of being aligned to the hidden
                // agreement row.
                RelativeLayout.LayoutParams creditLayoutParams = (RelativeLayout.LayoutParams)creditLayout.getLayoutParams();
                creditLayoutParams.removeRule(RelativeLayout.ALIGN_LEFT);
                creditLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            } else if ((!emptyAgreeUrl) && (!emptyCreditUrl)) {
                agreementLayout.setVisibility(View.VISIBLE);
                creditLayout.setVisibility(View.VISIBLE);
            }
        }

        this.toastManager = new CustomToast(this);
        this.bizToken = LivenessPrefs.getBizToken(this);
        Analytics.project = "RenlaRelZFAC";
        // The event is built in a separate variable and assigned only at the end, so a
        // JSONException leaves it null.
        JSONObject event = null;
        try {
            JSONObject enterEvent = new JSONObject();
            enterEvent.put("type", "track");
            enterEvent.put("project", Analytics.project);
            enterEvent.put("event_id", UUID.randomUUID().toString());
            enterEvent.put("time", System.currentTimeMillis());
            enterEvent.put("event", "enter_guide_page");
            JSONObject properties = new JSONObject();
            properties.put("liveness", this.livenessType);
            properties.put("biz_token", this.bizToken);
            properties.put("try_times", 0);
            properties.put("index", ++Analytics.eventIndex);
            enterEvent.put("properties", properties);
            Analytics.lastEvent = "enter_guide_page";
            event = enterEvent;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogBuffer.enqueueLog(event);
        // A GLSurfaceView with GuideRenderer is added to the main layout and then shrunk to a tiny
        // square.
        glView = new GLSurfaceView(this);
        glView.setRenderer(new GuideRenderer());
        ((RelativeLayout) findViewById(R.id.rl_renlarel_liveness_guide_main)).addView(glView);
        // Converting 0.1mm uses xdpi/25.4. At an xdpi of 400 this gives about 1.57, which the int
        // cast below cuts to 1px per side.
        float pixelsI = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 0.1f, getResources().getDisplayMetrics());
        ViewGroup.LayoutParams params = glView.getLayoutParams();
        params.height= params.width = (int) pixelsI;
        glView.setLayoutParams(params);
    }

    /**
     * Only the toastManager reference is dropped. The static CustomToast.toast made in onClick
     * outlives this activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        this.toastManager = null;
    }

    /**
     * Back is consumed and treated as a user cancel, so the session gets a result rather than the
     * activity just closing.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cancelAndFinish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The runnable is given this activity and queued on the button's message queue, so it runs
        // after the current resume work.
        this.beginDetectButton.post(new GrantLayoutRunnable(this));
    }

    /**
     * Launches the screen with a new-task flag. It sets no country or videoKey extras, so onCreate
     * reads null for both.
     */
    public static void start(Context context, boolean protocolStatus, int livenessType, int verticalCheckType, String logoFileName, String language) {
        Intent intent = new Intent (context, GrantActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("protocol_status", protocolStatus);
        intent.putExtra("liveness_type", livenessType);
        intent.putExtra("verticalCheckType", verticalCheckType);
        intent.putExtra("logoFileName", logoFileName);
        intent.putExtra("language", language);
        context.startActivity(intent);
    }

    /**
     * Makes the tail of the text clickable, from a fixed start index to the end. The span opens
     * UserAgreementActivity with the language and the given URL.
     */
    public void linkAgreementText(TextView textView, String testView, String url) {
        // The span starts at index 9 when the language extra is "en" and 8 otherwise. For a
        // 20-character English text it covers 9 to 20. The text must be at least that long, or
        // setSpan throws.
        int startIndex = "en".equals(getIntent().getStringExtra("language")) ? 9 : 8;
        SpannableString spanStr = new SpannableString(testView);
        final Intent intent = new Intent();
        intent.setClass(this, UserAgreementActivity.class);
        intent.putExtra("language", this.language);
        intent.putExtra("url", url);

        // The intent is built once per text view and captured, so every tap opens the same URL.
        ClickableLinkSpan clickableSpan = new ClickableLinkSpan(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GrantActivity.this.startActivity(intent);
            }
        });
        // With EXCLUSIVE_EXCLUSIVE flags, text inserted at either edge later is not added to the
        // link.
        spanStr.setSpan(clickableSpan, startIndex, testView.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spanStr);
        // Without LinkMovementMethod the ClickableSpan would draw but would not receive taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Shared cancel path for the back key, the bar and the title: it logs exit_guide_page, reports
     * USER_CANCEL with an empty local file info to the session singleton, and closes the screen.
     */
    public final void cancelAndFinish() {
        Analytics.project = "RenlaRelZFAC";
        JSONObject event;
        try {
            event = new JSONObject();
            event.put("type", "track");
            event.put("project", Analytics.project);
            event.put("event_id", UUID.randomUUID().toString());
            event.put("time", System.currentTimeMillis());
            event.put("event", "exit_guide_page");
            JSONObject properties = new JSONObject();
            properties.put("liveness", this.livenessType);
            properties.put("biz_token", this.bizToken);
            properties.put("try_times", 0);
            properties.put("index", ++Analytics.eventIndex);
            event.put("properties", properties);
            Analytics.lastEvent = "exit_guide_page";
        } catch (JSONException e) {
            e.printStackTrace();
            event = null;
        }
        LogBuffer.enqueueLog(event);
        LogBuffer.getLogsJson();
        // This goes through notifyDetectResult with USER_CANCEL, unlike the illegal-type path in
        // onClick, which uses finishDetect.
        LivenessSession.SingletonHolder.instance.notifyDetectResult(ErrorCode.USER_CANCEL, "", new RenlaRelLiveLocalFileInfo());
        finish();
    }

    /**
     * A ClickableSpan that hands taps to the given listener and draws its text blue with no
     * underline.
     */
    public class ClickableLinkSpan extends ClickableSpan {
        public final View.OnClickListener listener;

        public ClickableLinkSpan(View.OnClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View view) {
            this.listener.onClick(view);
        }

        /**
         * Runs whenever the span's text is drawn and replaces the default link style, so the link
         * colour comes from R.color.blue.
         */
        @Override
        public void updateDrawState(TextPaint paint) {
            paint.setColor (GrantActivity.this.getResources().getColor(R.color.blue));
            paint.setUnderlineText(false);
        }
    }

    /**
     * A minimal renderer for the tiny surface view in onCreate.
     */
    public class GuideRenderer implements GLSurfaceView.Renderer {
        @Override
        public void onDrawFrame(GL10 gl) {
            // Each frame only clears colour and depth; nothing is drawn.
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            // The viewport follows the surface size on every change.
            gl.glViewport(0, 0, width, height);
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            GLES20.glGetString(GLES20.GL_EXTENSIONS);
        }
    }
}
