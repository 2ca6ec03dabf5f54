/*
 * Gives each detection screen the shared session, a dialog helper and a resource locator. It also
 * turns a detector's quality answer into a localized tip through a resource lookup by name.
 */
package com.renlarel.face_sdk.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.renlarel.face_sdk.AppContextHolder;
import com.renlarel.face_sdk.DialogUtil;
import com.renlarel.face_sdk.LivenessSession;
import com.renlarel.face_sdk.PrefsStore;
import com.renlarel.face_sdk.R;
import com.renlarel.face_sdk.ResourceFileLocator;

/**
 * A detection screen: it sets the caller's language, shows its layout, makes its presenter, then
 * looks its views up (initView) and reads its settings (initData).
 */
public abstract class DetectBaseActivity extends Activity {
    /** Quality answers of the detectors (1..12) and the names of their tips. */
    private static final int[] QUALITY_TIPS = {
            R.string.key_liveness_home_promptFaceErea_text,
            R.string.key_liveness_home_promptBrighter_text,
            R.string.key_liveness_home_promptDarker_text,
            R.string.key_liveness_home_promptCloser_text,
            R.string.key_liveness_home_promptFurther_text,
            R.string.key_liveness_home_promptFrontalFace_text,
            R.string.key_liveness_home_promptNoEyesOcclusion_text,
            R.string.key_liveness_home_promptNoMouthOcclusion_text,
            R.string.key_liveness_home_promptStayStill_text,
            R.string.key_liveness_home_promptNoBacklighting_text,
            R.string.key_liveness_home_promptFrontalFaceInBoundingBox_text,
            R.string.key_livenessHomePromptMultiplayerText,
    };

    public Dialog alertDialog;
    public DialogUtil mDialogUtil;
    public LivenessSession mManagerImpl;
    public ResourceFileLocator multiModeResourceHelper;
    public String language;
    private DetectBasePresenter presenter;

    public abstract int getLayoutResId();

    public abstract DetectBasePresenter createPresenter();

    public abstract void initView();

    public abstract void initData();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Language and country come from the launching intent, and either one is null when its
        // extra is absent.
        language = getIntent().getStringExtra("language");
        PrefsStore.setLocale(this, language, getIntent().getStringExtra("country"));
        mManagerImpl = LivenessSession.getInstance();
        mDialogUtil = new DialogUtil(this);
        multiModeResourceHelper = new ResourceFileLocator(this);
        // The layout has to be set before initView, which looks its views up in it. The presenter
        // is attached before initView and initData so both can reach it through getPresenter.
        setContentView(getLayoutResId());
        presenter = createPresenter();
        presenter.attach(this);
        initView();
        initData();
    }

    public DetectBasePresenter getPresenter() {
        return presenter;
    }

    public Context getContext() {
        return this;
    }

    /** The tip for a quality answer, or "" for one without a tip. */
    public String getMirroFailedMsg(int qualityResult) {
        // Answers outside 1..12 get no tip. Answer n maps to index n-1, so for example 4 picks the
        // "closer" tip.
        if (qualityResult < 1 || qualityResult > QUALITY_TIPS.length) {
            return "";
        }
        // The array holds key names, not text. The key's string is looked up as a resource name,
        // and a result of -1 means there is no such string, which yields "".
        int id = AppContextHolder.getInstance(this).getStringId(getString(QUALITY_TIPS[qualityResult - 1]));
        return id == -1 ? "" : getString(id);
    }
}
