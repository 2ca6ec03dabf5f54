/*
 * Serves the applet calls "showModal" and "showActionSheet". Each builds a ModalDialog or a
 * BottomSheet from the JSON parameters and reports the user's choice through the callback. Every
 * dialog shown is added to the shared dialogs list and removes itself when it is dismissed, which
 * lets onDestroy close whatever is still open. The list is created on the first invoke and set
 * back to null on destroy; a later invoke creates it again.
 */
package com.syvonix.lib.applet.api.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.api.CallbackHandlerKt;
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheet;
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheetListener;
import com.syvonix.lib.applet.externallib.bottomsheet.menu.BottomSheetMenuItem;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.modules.log.FLog;
import com.syvonix.lib.applet.utils.ThemeModeUtil;
import com.syvonix.lib.applet.widget.ModalDialog;
import com.syvonix.mop.plugins.maps.map.provider.ColorUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogApi extends BaseApi {
    private final Host host;

    public DialogApi(Host host) {
        super(host.getActivity());
        this.host = host;
    }

    /**
     * Dialogs currently open. The dismiss listeners check it for null because onDestroy may
     * already have dropped it.
     */
    private List<Dialog> dialogs;

    @Override
    public String[] apis() {
        return new String[]{
                "showModal", "showActionSheet"
        };
    }

    @Override
    public void invoke(final String api, JSONObject param, final ICallback callback) {
        FLog.d("DialogModule", "invoke(" + api + ") param=" + param);
        if (dialogs == null) {
            dialogs = new ArrayList<>();
        }
        // Any other api name is ignored, and the callback is never called for it.
        if ("showModal".equals(api)) {
            showModal(param, callback);
        } else if ("showActionSheet".equals(api)) {
            showActionSheet(param, callback);
        }
    }

    private void showModal(JSONObject param, final ICallback callback) {
        String title = param.optString("title");
        String content = param.optString("content");
        String placeHolder = param.optString("placeholderText");
        boolean isEditable = param.optBoolean("editable");
        // showCancel defaults to true, and both button labels default to string resources. An
        // empty color string means the dialog keeps its own button color.
        boolean showCancel = param.optBoolean("showCancel", true);
        String cancelText = param.optString("cancelText",
                getContext().getString(R.string.fin_applet_cancel));
        String cancelColor = param.optString("cancelColor", "");
        String confirmText = param.optString("confirmText",
                getContext().getString(R.string.fin_applet_confirm));
        String confirmColor = param.optString("confirmColor", "");
        final ModalDialog modalDialog = new ModalDialog(getContext());
        // Back presses and outside taps are disabled, leaving the buttons as the way the user
        // answers.
        modalDialog.setCancelable(false);
        modalDialog.setCanceledOnTouchOutside(false);
        modalDialog.setTitleText(title);
        modalDialog.setContent(content, isEditable, placeHolder);
        if (showCancel) {
            if (!TextUtils.isEmpty(cancelColor)) {
                modalDialog.setCancelColor(cancelColor);
            }
            modalDialog.setCancelButton(cancelText, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping cancel reports {"confirm": false, "cancel": true}.
                    JSONObject resultObj = new JSONObject();
                    try {
                        resultObj.put("confirm", false);
                        resultObj.put("cancel", true);
                    } catch (JSONException ignore) {
                    }
                    callback.onSuccess(resultObj);
                }
            });
        } else {
            // Without a cancel button, only a confirm result can reach the callback.
            modalDialog.hideNegativeButton();
        }
        if (!TextUtils.isEmpty(confirmColor)) {
            modalDialog.setConfirmColor(confirmColor);
        }
        modalDialog.setConfirmButton(confirmText,
                new ModalDialog.OnConfirmListener() {
                    @Override
                    public void onConfirm(String comment, boolean isShow) {
                        // Tapping confirm reports {"confirm": true, "cancel": false}, adding
                        // "content" only when the listener's isShow flag is set.
                        JSONObject resultObj = new JSONObject();
                        try {
                            resultObj.put("confirm", true);
                            if (isShow)
                                resultObj.put("content", comment);
                            resultObj.put("cancel", false);
                        } catch (JSONException ignore) {
                        }
                        callback.onSuccess(resultObj);
                    }
                });
        modalDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (dialogs != null) {
                    dialogs.remove(modalDialog);
                }
            }
        });
        modalDialog.show();
        // The dialog stays in the list until its dismiss listener removes it.
        dialogs.add(modalDialog);
    }

    private void showActionSheet(JSONObject param, final ICallback callback) {
        final Context context = getContext();
        // Each non-empty entry in itemList becomes a menu item whose id is its index in the array,
        // so skipped empty entries leave gaps in the ids. For example, ["A","","B"] gives ids 0
        // and 2, plus a Cancel item with id 3; choosing "B" reports tapIndex 2.
        List<BottomSheetMenuItem> items = new ArrayList<>();
        String title = param.optString("alertText");
        JSONArray jArray = param.optJSONArray("itemList");
        // optString returns "" when the key is missing, so the isEmpty check below is enough. An
        // unparsable color falls back to black.
        String itemColor = param.optString("itemColor");
        if (null != jArray) {
            int len = jArray.length();
            for (int i = 0; i < len; i++) {
                String subItem = jArray.optString(i);
                if (!TextUtils.isEmpty(subItem)) {
                    SpannableString spanString = new SpannableString(subItem);
                    if (!itemColor.isEmpty()) {
                        spanString.setSpan(
                                new ForegroundColorSpan(ColorUtils.parseColor(itemColor, Color.BLACK)),
                                0,
                                subItem.length(),
                                0);
                    }
                    items.add(new BottomSheetMenuItem(context, i, spanString, null));
                }
            }
            // The Cancel item's id equals the array length, one past the last possible index. The
            // selection handler uses this to recognize it.
            items.add(new BottomSheetMenuItem(context, len, context.getString(R.string.fin_applet_cancel), null));
        }
        // Items is empty only when itemList is missing or not an array; then nothing is shown and
        // the callback is never called. An empty array still produces a sheet with just Cancel.
        if (!items.isEmpty()) {
            final int style = ThemeModeUtil.getBottomSheetStyle(host.getFinAppConfig().getUiConfig(), context);
            final BottomSheet.Builder builder = new BottomSheet.Builder(context, style)
                    .setMenuItems(items).setListener(new BottomSheetListener() {
                        // Becomes true once a real item is chosen. Dismissing the sheet without a
                        // choice, or by choosing Cancel, reports a cancel failure instead.
                        private boolean handled;

                        @Override
                        public void onSheetShown(BottomSheet bottomSheet, Object object) {

                        }

                        @Override
                        public void onSheetItemSelected(BottomSheet bottomSheet, MenuItem menuItem, Object object) {
                            JSONObject result = new JSONObject();
                            // jArray.length() is the Cancel item's id, so choosing Cancel sends no
                            // success and leaves handled false.
                            if (menuItem.getItemId() != jArray.length()) {
                                try {
                                    result.put("tapIndex", menuItem.getItemId());
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                }
                                handled = true;
                                callback.onSuccess(result);
                            }
                        }

                        @Override
                        public void onSheetDismissed(BottomSheet bottomSheet, Object object, int i) {
                            if (!handled) {
                                CallbackHandlerKt.cancelAsFail(callback);
                            }
                        }
                    });
            if (!TextUtils.isEmpty(title)) {
                builder.setTitle(title);
            }
            final BottomSheet sheet = builder.create();
            // Keeps the dialogs list in step with what is on screen, as showModal does.
            sheet.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (dialogs != null) {
                        dialogs.remove(sheet);
                    }
                }
            });
            sheet.show();
            dialogs.add(sheet);
        }
    }

    /**
     * Closes every dialog still open and drops the list, so a later invoke starts a new one.
     */
    @Override
    public void onDestroy() {
        if (dialogs != null) {
            for (Dialog dialog : dialogs) {
                dialog.dismiss();
            }
            dialogs.clear();
            dialogs = null;
        }
    }
}
