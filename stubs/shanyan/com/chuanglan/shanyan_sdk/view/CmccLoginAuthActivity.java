// Stand-in for the carrier one-key-login SDK's login page (a sign-in service no registry serves).
package com.chuanglan.shanyan_sdk.view;

import android.app.Activity;

/**
 * Stands in for the carrier one-key-login SDK's login page (a sign-in service no registry
 * serves): a plain Activity, so that the app's subclass runs; no carrier sign-in happens.
 */
public class CmccLoginAuthActivity extends Activity {
}
