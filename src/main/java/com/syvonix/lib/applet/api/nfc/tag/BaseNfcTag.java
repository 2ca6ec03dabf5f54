package com.syvonix.lib.applet.api.nfc.tag;

import android.nfc.NdefRecord;
import android.nfc.tech.TagTechnology;

import com.syvonix.lib.applet.api.nfc.NfcError;

import kotlin.Unit;

public abstract class BaseNfcTag<T extends TagTechnology> implements NfcTechWrapper<T> {

    private boolean ready;

    @Override
    public void connect2(final NfcTechCallback<Unit> callback) {
        NfcTechWrapper.super.connect2(new NfcTechCallback<Unit>() {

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


    @Override
    public void getUid(NfcTechCallback<byte[]> callback) {
        NfcTechWrapper.super.getUid(callback);
    }

    @Override
    public void getTimeout(NfcTechCallback<Short> callback) {
        NfcTechWrapper.super.getTimeout(callback);
    }

    @Override
    public void getHistoricalBytes2(NfcTechCallback<byte[]> callback) {
        NfcTechWrapper.super.getHistoricalBytes2(callback);
    }

    @Override
    public String getTechName() {
        return NfcTechWrapper.super.getTechName();
    }

    @Override
    public void writeNdef(NdefRecord[] records, NfcTechCallback<Unit> callback) {
        NfcTechWrapper.super.writeNdef(records, callback);
    }

    public static final void setReady(BaseNfcTag tag, boolean ready) {
        tag.ready = ready;
    }
}
