/*
 * Checks three lookups. AuthEnum.getAuthEnumFromValue maps both scope names and Android
 * permissions onto one shared category. FinAppletType.parse matches type names case-sensitively.
 * IUserProfileHandler.Companion.getInstance builds a handler from a class name.
 */
package com.syvonix.lib.applet.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.Manifest;

import com.syvonix.lib.applet.modules.auth.constant.AuthEnum;
import com.syvonix.lib.applet.modules.store.FinAppletType;
import com.syvonix.lib.applet.modules.userprofile.IUserProfileHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The auth categories, the applet type and the host's user-profile handler by class name. */
@RunWith(RobolectricTestRunner.class)
public class ModuleLookupsTest {

    @Test
    public void scopesAndPermissionsShareACategory() {
        assertSame(AuthEnum.AUTH_CAMERA, AuthEnum.getAuthEnumFromValue("scope.camera"));
        assertSame(AuthEnum.AUTH_CAMERA, AuthEnum.getAuthEnumFromValue(Manifest.permission.CAMERA));
        // Background location and coarse location fall under the same category, and
        // READ_MEDIA_IMAGES falls under the read-storage one. An unknown scope gives AUTH_UNKNOWN,
        // not null.
        assertSame(AuthEnum.AUTH_USER_LOCATION, AuthEnum.getAuthEnumFromValue("scope.userLocationBackground"));
        assertSame(AuthEnum.AUTH_USER_LOCATION, AuthEnum.getAuthEnumFromValue(Manifest.permission.ACCESS_COARSE_LOCATION));
        assertSame(AuthEnum.AUTH_READ_EXTERNAL_STORAGE, AuthEnum.getAuthEnumFromValue(Manifest.permission.READ_MEDIA_IMAGES));
        assertSame(AuthEnum.AUTH_UNKNOWN, AuthEnum.getAuthEnumFromValue("scope.unknown"));
    }

    @Test
    public void appletTypesParseExactly() {
        assertSame(FinAppletType.REMOTE_DEBUG, FinAppletType.parse("remoteDebug"));
        assertNull(FinAppletType.parse("RemoteDebug"));
    }

    /** A host's handler, as the host app names it. */
    public static class Profiles implements IUserProfileHandler {
        @Override
        public void getUserProfileWithAppletInfo(android.content.Context context,
                com.syvonix.lib.applet.client.FinAppInfo appInfo, UserProfileCallback callback) {
        }
    }

    @Test
    public void theHostsProfileHandlerIsMadeByName() {
        assertEquals(Profiles.class, IUserProfileHandler.Companion.getInstance(Profiles.class.getName()).getClass());
        // Each bad name gives null rather than an exception: an empty name, a class that does not
        // implement the interface, and a class that does not exist.
        assertNull(IUserProfileHandler.Companion.getInstance(""));
        assertNull(IUserProfileHandler.Companion.getInstance(String.class.getName()));
        assertNull(IUserProfileHandler.Companion.getInstance("no.such.Handler"));
    }
}
