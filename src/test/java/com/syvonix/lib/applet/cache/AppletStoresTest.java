package com.syvonix.lib.applet.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.syvonix.lib.applet.appletdir.AbsAppletDirProvider;
import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.db.entity.FinApplet;
import com.syvonix.lib.applet.db.entity.ReportEvent;
import com.syvonix.lib.applet.db.entity.UsedApplet;
import com.syvonix.lib.applet.main.FinAppEnv;
import com.syvonix.lib.applet.modules.store.FinAppletType;
import com.syvonix.lib.applet.utils.HashUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The applet runtime's local stores and its finfile:// folders. */
@RunWith(RobolectricTestRunner.class)
public class AppletStoresTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void appletStoreKeepsAppletsEncryptedPerType() throws Exception {
        FinApplet applet = new FinApplet();
        applet.setId("app1");
        applet.setName("Demo");
        applet.setAppletType("trial");
        new AppletStore(app, false).saveApplet(applet);

        AppletStore reopened = new AppletStore(app, false);
        // getFile locates the applet's file by id and type, and the raw bytes are read to check
        // what was actually written.
        File file = reopened.getFile("app1", "trial");
        String onDisk = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        // The text begins with a fixed marker and lacks the plain name, so the name is not stored
        // in readable form.
        assertTrue(onDisk.startsWith("__&SM&__"));
        assertFalse(onDisk.contains("Demo"));
        FinApplet loaded = reopened.getAppletByType("app1", FinAppletType.TRIAL);
        assertEquals("Demo", loaded.getName());
        // A last-used time is present even though the test set none.
        assertTrue(loaded.getTimeLastUsed() > 0);
        // A release applet of the same id is kept apart from the trial one.
        assertNull(reopened.getAppletByType("app1", FinAppletType.RELEASE));
    }

    @Test
    public void lineStoresUpsertAndAppend() {
        UsedAppletStore used = new UsedAppletStore(app, false);
        FinApplet applet = new FinApplet();
        applet.setId("app1");
        applet.setNumberUsed(1);
        used.saveUsedApplet(applet, "u1");
        applet.setNumberUsed(2);
        // A save with the same id and user replaces the entry instead of adding one. The u2 save
        // then adds a second entry, so two items remain and the first shows the count 2 rather
        // than 1.
        used.saveUsedApplet(applet, "u1");
        used.saveUsedApplet(applet, "u2");
        List<UsedApplet> items = new UsedAppletStore(app, false).loadItems();
        assertEquals(2, items.size());
        assertEquals(2, items.get(0).getNumberUsed());

        ReportEventStore events = new ReportEventStore(app, "host");
        events.addEvent(new ReportEvent("e1", "start", "{}", 1L));
        events.addEvent(new ReportEvent("e2", "close", "{}", 2L));
        // Only e2 should remain after removing e1, as the fresh instance reads back.
        events.removeById("e1");
        List<ReportEvent> left = new ReportEventStore(app, "host").loadItems();
        assertEquals(1, left.size());
        assertEquals("close", left.get(0).getType());
    }

    @Test
    public void anItemAppendedAfterALoadIsReadAndKept() {
        UsedAppletStore used = new UsedAppletStore(app, true);
        used.upsert(new UsedApplet("a1", 1L, 1, "u1"));
        assertEquals(1, used.loadItems().size());
        UsedApplet appended = new UsedApplet("a2", 2L, 1, "u1");
        used.append(appended);
        // The appended item is visible at once, and the upsert that follows must not drop it,
        // which the fresh instance below checks.
        assertTrue(used.loadItems().contains(appended));
        used.upsert(new UsedApplet("a3", 3L, 1, "u1"));
        assertTrue(new UsedAppletStore(app, true).loadItems().contains(appended));
    }

    @Test
    public void finFilePathsResolveToTheUsersFolders() {
        FinAppConfig config = new FinAppConfig();
        config.setUserId("u1");
        FinAppClient.setFinAppConfig(config);
        FinAppEnv.setFinAppConfig(config);
        // Folder names use the hash of the user id, not u1 itself.
        String user = HashUtils.hash("u1");
        try {
            // The .. step is resolved, so a/../b.txt becomes b.txt inside the user's data folder.
            String usr = AbsAppletDirProvider.convertFinFilePath(app, "store", "1.0", "app1", "finfile://usr/a/../b.txt", false);
            assertTrue(usr, usr.endsWith("/store/app1/files/userdata/" + user + "/b.txt"));
            // Without the usr/ part, this name lands in the user's temp folder instead.
            String temp = AbsAppletDirProvider.convertFinFilePath(app, "store", "1.0", "app1", "finfile://tmp_1.png", false);
            assertTrue(temp, temp.endsWith("/store/app1/files/temp/" + user + "/tmp_1.png"));
            assertEquals("https://x/y.png", AbsAppletDirProvider.convertFinFilePath(app, "store", "1.0", "app1", "https://x/y.png", false));
            // With the last flag true, a usr path to a missing file gives null. The call for b.txt
            // above returned a path although that file was never created, because it passed false.
            assertNull(AbsAppletDirProvider.convertFinFilePath(app, "store", "1.0", "app1", "finfile://usr/none.txt", true));
        } finally {
            FinAppClient.setFinAppConfig(null);
        }
    }
}
