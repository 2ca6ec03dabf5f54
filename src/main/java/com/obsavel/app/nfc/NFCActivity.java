package com.obsavel.app.nfc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.nfcintent.NfcIntentHelper;

import com.obsavel.app.MainActivity;

/**
 * The NFC reader page: takes the system's tag and NDEF intents (and the helper's own
 * extra_aar_wake_read start), hands them to NfcIntentHelper and reads tags in reader mode while
 * it is resumed. Finishes, with no animation, once a read has been handled.
 */
public class NFCActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (NfcIntentHelper.INSTANCE.onNfcActivityCreated(this, getIntent())) {
            finishAfterRead();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (NfcIntentHelper.INSTANCE.handleActivityIntent(this, intent)) {
            finishAfterRead();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        NfcIntentHelper.INSTANCE.enableReaderMode(this, false);
    }

    @Override
    protected void onPause() {
        NfcIntentHelper.INSTANCE.pauseReader(this);
        super.onPause();
    }

    /** Ends the page after a handled read, bringing the launcher forward unless an applet holds the session. */
    public void finishAfterRead() {
        if (NfcIntentHelper.INSTANCE.shouldBringMainAfterNfc()) {
            startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION));
        }
        finish();
        overridePendingTransition(0, 0);
    }
}
