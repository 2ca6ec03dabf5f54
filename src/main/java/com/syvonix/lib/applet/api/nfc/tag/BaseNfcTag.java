/*
 * Base for NFC tag wrappers that keeps its own connected flag around the interface's default
 * connect. connect wraps the caller's callback, setting the flag true on success and false on
 * failure before passing the result on. isConnected reports that flag rather than querying the
 * tag, and setReady lets other code set it directly.
 */
package com.syvonix.lib.applet.api.nfc.tag;

import android.nfc.NdefRecord;
import android.nfc.tech.TagTechnology;

import com.syvonix.lib.applet.api.nfc.NfcError;

import kotlin.Unit;

public abstract class BaseNfcTag<T extends TagTechnology> implements NfcTechWrapper<T> {

    /**
     * False until a connect succeeds; in this class only connect and setReady change it.
     */
    private boolean ready;

    @Override
    public void connect(final NfcTechCallback<Unit> callback) {
        NfcTechWrapper.super.connect(new NfcTechCallback<Unit>() {

            @Override
            public void onSuccess(Unit result) {
                ready = true;
                callback.onSuccess(result);
            }

            @Override
            public void onFail(NfcError error, String errMsg) {
                ready = false;
                callback.onFail(error, errMsg);
            }
        });
    }

    @Override
    public final boolean isConnected() {
        return ready;
    }


    /**
     * These overrides only forward to the interface's default methods and add no behaviour of
     * their own.
     */
    @Override
    public void getAtqa(NfcTechCallback<byte[]> callback) {
        NfcTechWrapper.super.getAtqa(callback);
    }

    @Override
    public void getSak(NfcTechCallback<Short> callback) {
        NfcTechWrapper.super.getSak(callback);
    }

    @Override
    public void getHistoricalBytes(NfcTechCallback<byte[]> callback) {
        NfcTechWrapper.super.getHistoricalBytes(callback);
    }

    @Override
    public String getTechName() {
        return NfcTechWrapper.super.getTechName();
    }

    @Override
    public void writeNdef(NdefRecord[] records, NfcTechCallback<Unit> callback) {
        NfcTechWrapper.super.writeNdef(records, callback);
    }

    /**
     * Raw-typed parameter, so it accepts a tag of any technology.
     */
    public static final void setReady(BaseNfcTag tag, boolean ready) {
        tag.ready = ready;
    }
}
