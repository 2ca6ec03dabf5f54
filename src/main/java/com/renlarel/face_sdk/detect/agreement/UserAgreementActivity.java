/*
 * Shows an agreement page in a WebView, loading the URL from the "url" intent extra after applying
 * the locale from the "language" and "country" extras. Tapping either the left bar or the bar
 * title closes the activity. onCreate and onDestroy each build one analytics track event,
 * enter_agreement_page and exit_agreement_page respectively. Each event carries the saved liveness
 * type, the biz token, try_times 0 and the next value of the shared Analytics.eventIndex. It is
 * then queued on LogBuffer, and its name is recorded in Analytics.lastEvent.
 */
package com.renlarel.face_sdk.detect.agreement;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlarel.face_sdk.Analytics;
import com.renlarel.face_sdk.LogBuffer;
import com.renlarel.face_sdk.LivenessPrefs;
import com.renlarel.face_sdk.PrefsStore;
import com.renlarel.face_sdk.R;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAgreementActivity extends Activity {
    public int livenessState;
    public TextView titleView;
    public TextView barTitleView;
    public LinearLayout leftBar;
    public WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The throwaway WebView is built and destroyed before PrefsStore.setLocale runs, so the
        // locale is applied after, not before, the first WebView in this activity is created.
        WebView tempWebView = new WebView(this);
        tempWebView.destroy();
        String language = getIntent().getStringExtra("language");
        String country = getIntent().getStringExtra("country");
        PrefsStore.setLocale(this, language, country);
        // Android requires window features to be requested before setContentView, so this call
        // must stay ahead of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.renlarel_liveness_user_agreement);

        titleView = findViewById(R.id.tv_verify_title);
        titleView.setText(R.string.agreement_title);

        leftBar = findViewById(R.id.ll_bar_left);
        leftBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        barTitleView = findViewById(R.id.tv_bar_title);
        barTitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        webView = findViewById(R.id.web_agreement);

        String url = getIntent().getStringExtra("url");
        // Kept in a field so the exit event in onDestroy reports the same liveness type read here.
        livenessState = LivenessPrefs.getLivenessConfig(getApplicationContext()).livenessType;
        Analytics.project = "RenlaRelZFAC";
        String bizToken = LivenessPrefs.getBizToken(this);
        int liveness = livenessState;
        JSONObject event;
        try {
            event = new JSONObject();
            event.put("type", "track");
            event.put("project", Analytics.project);
            event.put("event_id", UUID.randomUUID().toString());
            event.put("time", System.currentTimeMillis());
            event.put("event", "enter_agreement_page");
            JSONObject properties = new JSONObject();
            properties.put("liveness", liveness);
            properties.put("biz_token", bizToken);
            properties.put("try_times", 0);
            // Pre-increment on the shared counter: if the last event used index 4, this one gets
            // 5, and the counter stays at 5 for the next event.
            properties.put("index", ++Analytics.eventIndex);
            event.put("properties", properties);
            Analytics.lastEvent = "enter_agreement_page";
        } catch (JSONException e) {
            e.printStackTrace();
            // A JSONException leaves event null, and that null is what LogBuffer.enqueueLog receives.
            event = null;
        }
        LogBuffer.enqueueLog(event);
        webView.loadUrl(url);
    }

    @Override
    public void onDestroy() {
        // The exit event is built after super.onDestroy; it re-reads the biz token but reuses the
        // livenessState captured in onCreate.
        super.onDestroy();

        Analytics.project = "RenlaRelZFAC";
        String bizToken = LivenessPrefs.getBizToken(this);
        int liveness = livenessState;
        JSONObject event;
        try {
            event = new JSONObject();
            event.put("type", "track");
            event.put("project", Analytics.project);
            event.put("event_id", UUID.randomUUID().toString());
            event.put("time", System.currentTimeMillis());
            event.put("event", "exit_agreement_page");
            JSONObject properties = new JSONObject();
            properties.put("liveness", liveness);
            properties.put("biz_token", bizToken);
            properties.put("try_times", 0);
            properties.put("index", ++Analytics.eventIndex);
            event.put("properties", properties);
            Analytics.lastEvent = "exit_agreement_page";
        } catch (JSONException e) {
            e.printStackTrace();
            event = null;
        }
        LogBuffer.enqueueLog(event);
    }
}
