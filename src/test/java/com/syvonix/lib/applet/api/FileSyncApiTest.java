/*
 * Drives the Sync file-system bridge names through a BridgeHost that is opened before each test
 * and closed after it. The sync helper swaps single quotes for double quotes so request JSON can
 * be written inline, and ok checks that a name answers with its own "<name>:ok" errMsg. The single
 * test runs one file lifecycle in order, and each step relies on what the earlier steps left: make
 * a folder, write, append, copy, rename, list, stat, open, read, close, remove, then confirm the
 * folder is gone.
 */
package com.syvonix.lib.applet.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvonix.lib.applet.ScriptLog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The file-system names' Sync forms, each routed to its own work and answering in its own shape. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class FileSyncApiTest {
    private BridgeHost host;

    @Before
    public void open() throws Exception {
        host = new BridgeHost();
    }

    @After
    public void close() {
        host.close();
    }

    private JSONObject sync(String name, String json) throws Exception {
        // Every apostrophe in the text becomes a double quote, so request values in these tests
        // cannot themselves contain an apostrophe.
        return host.sync(name, json.replace('\'', '"'));
    }

    private void ok(String name, String json) throws Exception {
        assertEquals(name + ":ok", sync(name, json).getString("errMsg"));
    }

    @Test
    public void filesAreWrittenAppendedCopiedRenamedListedReadAndRemoved() throws Exception {
        ok("mkdirSync", "{'dirPath':'finfile://usr/s'}");
        ok("writeFileSync", "{'filePath':'finfile://usr/s/a.txt','data':'ab'}");
        ok("appendFileSync", "{'filePath':'finfile://usr/s/a.txt','data':'c'}");
        ok("copyFileSync", "{'srcPath':'finfile://usr/s/a.txt','destPath':'finfile://usr/s/b.txt'}");
        ok("renameSync", "{'oldPath':'finfile://usr/s/b.txt','newPath':'finfile://usr/s/c.txt'}");
        String files = sync("readdirSync", "{'dirPath':'finfile://usr/s'}").getJSONArray("data").toString();
        assertTrue(files, files.contains("a.txt") && files.contains("c.txt") && !files.contains("b.txt"));
        // A size of 3 is "ab" written plus "c" appended; the copy keeps those bytes through the
        // rename to c.txt.
        assertEquals(3, sync("statSync", "{'path':'finfile://usr/s/c.txt'}").getJSONObject("data").getInt("size"));
        ok("accessSync", "{'path':'finfile://usr/s/c.txt'}");
        String fd = sync("openSync", "{'filePath':'finfile://usr/s/c.txt','flag':'r'}").getString("data");
        // The fd string returned by openSync is passed back verbatim, and the read asks for 3
        // bytes from position 0, which covers the whole file.
        JSONObject read = sync("readSync", "{'fd':'" + fd + "','arrayBufferLength':3,'length':3,'position':0}").getJSONObject("data");
        // The expected value is the base64 form of the three bytes written and then appended.
        assertEquals("YWJj", read.getString("base64"));
        ok("closeSync", "{'fd':'" + fd + "'}");
        ok("unlinkSync", "{'filePath':'finfile://usr/s/c.txt'}");
        // With recursive true the folder is removed, and accessSync then fails with the missing
        // path echoed at the end of its message.
        ok("rmdirSync", "{'dirPath':'finfile://usr/s','recursive':true}");
        assertEquals("accessSync:fail no such file or directory finfile://usr/s",
                sync("accessSync", "{'path':'finfile://usr/s'}").getString("errMsg"));
    }
}
