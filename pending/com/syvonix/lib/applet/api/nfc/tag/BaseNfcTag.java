package com.syvonix.lib.applet.api.nfc.tag;

import ae.z_2;

import android.nfc.NdefRecord;
import android.nfc.tech.TagTechnology;

import com.syvonix.lib.applet.api.nfc.NfcError;

public abstract class BaseNfcTag<T extends TagTechnology> implements NfcTechWrapper<T> {

    private boolean ready;

    @Override
    public void connect(final NfcTechCallback<z_2> callback) {
        NfcTechHelper.connect(this, new NfcTechCallback<z_2>() {

            @Override
            public void onSuccess(z_2 result) {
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
        NfcTechHelper.getUid(this, callback);
    }

    @Override
    public void reset(NfcTechCallback<z_2> callback) {
        NfcTechHelper.reset(this, callback);
    }

    @Override
    public void getTimeout(NfcTechCallback<Short> callback) {
        NfcTechHelper.getTimeout(this, callback);
    }

    @Override
    public void getHistoricalBytes(NfcTechCallback<byte[]> callback) {
        NfcTechHelper.getHistoricalBytes(this, callback);
    }

    @Override
    public String getTechName() {
        return NfcTechHelper.getTechName(this);
    }

    @Override
    public void writeNdef(NdefRecord[] records, NfcTechCallback<z_2> callback) {
        NfcTechHelper.writeNdef(this, records, callback);
    }

    public static final void setReady(BaseNfcTag tag, boolean ready) {
        tag.ready = ready;
    }
}
