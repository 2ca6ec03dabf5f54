package com.syvonix.lib.applet.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syvonix.lib.applet.ScriptLog;
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider;
import com.syvonix.lib.applet.appletdir.AppletUsrDirProvider;

import android.content.Intent;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The file-system names on the applet's finfile:// dirs, async and Sync, with their errors, called by a launched applet's service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class FileApiTest {
    private BridgeHost host;

    @Before
    public void open() throws Exception {
        host = new BridgeHost();
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * Turns every single quote into a double quote, so JSON needs no escapes in Java strings. Data
     * that contains a quote can't be passed this way.
     */
    private static String p(String json) {
        return json.replace('\'', '"');
    }

    private String msg(JSONObject answer) throws Exception {
        return answer.getString("errMsg");
    }

    @Test
    public void filesAreWrittenAppendedAndReadInEachEncoding() throws Exception {
        // Two bytes are written as utf8, then two more are appended as hex. The file then holds
        // four bytes, read back below as utf8, base64 and hex.
        assertEquals("writeFile:ok", msg(host.await("writeFile", p("{'filePath':'finfile://usr/a.txt','data':'hi','encoding':'utf8'}"))));
        assertEquals("appendFile:ok", msg(host.await("appendFile", p("{'filePath':'finfile://usr/a.txt','data':'2121','encoding':'hex'}"))));
        assertEquals("hi!!", host.await("readFile", p("{'filePath':'finfile://usr/a.txt','encoding':'utf8'}")).getString("data"));
        assertEquals("aGkhIQ==", host.await("readFile", p("{'filePath':'finfile://usr/a.txt','encoding':'base64'}")).getString("data"));
        // Position 0 and length 2 read only the first two bytes.
        assertEquals("6869", host.sync("readFileSync", p("{'filePath':'finfile://usr/a.txt','encoding':'hex','position':0,'length':2}")).getString("data"));
        assertEquals("writeFileSync:ok", msg(host.sync("writeFileSync", p("{'filePath':'finfile://usr/b.txt','data':'aGk=','encoding':'base64'}"))));
        assertEquals("access:ok", msg(host.await("access", p("{'path':'finfile://usr/b.txt'}"))));
        // A missing file fails, with the path in the message.
        assertEquals("access:fail no such file or directory finfile://usr/none", msg(host.await("access", p("{'path':'finfile://usr/none'}"))));
        assertEquals("readFile:fail permission denied, open https://example.com/a", msg(host.await("readFile", p("{'filePath':'https://example.com/a'}"))));
        // Position 9 lies past the end of the four-byte file.
        assertEquals("readFile:fail the value of \"position\" is out of range",
                msg(host.await("readFile", p("{'filePath':'finfile://usr/a.txt','position':9}"))));
    }

    @Test
    public void directoriesAreMadeListedRenamedCopiedAndRemoved() throws Exception {
        // recursive makes both d and e in one call.
        assertEquals("mkdir:ok", msg(host.await("mkdir", p("{'dirPath':'finfile://usr/d/e','recursive':true}"))));
        host.sync("writeFileSync", p("{'filePath':'finfile://usr/d/e/f.txt','data':'x'}"));
        assertEquals("copyFile:ok", msg(host.await("copyFile", p("{'srcPath':'finfile://usr/d/e/f.txt','destPath':'finfile://usr/d/g.txt'}"))));
        assertEquals("rename:ok", msg(host.await("rename", p("{'oldPath':'finfile://usr/d/g.txt','newPath':'finfile://usr/d/h.txt'}"))));
        JSONArray files = host.await("readdir", p("{'dirPath':'finfile://usr/d'}")).getJSONArray("files");
        // d holds the dir e and h.txt; g.txt is gone after the rename.
        assertEquals(2, files.length());
        assertTrue(files.toString(), files.toString().contains("h.txt") && files.toString().contains("\"e\""));
        JSONObject stats = host.await("stat", p("{'path':'finfile://usr/d/h.txt'}")).getJSONObject("stats");
        assertEquals(1, stats.getInt("size"));
        assertTrue(stats.getBoolean("isFile"));
        assertEquals("unlink:ok", msg(host.await("unlink", p("{'filePath':'finfile://usr/d/h.txt'}"))));
        // A dir that still holds e cannot be removed without recursive.
        assertFalse(msg(host.await("rmdir", p("{'dirPath':'finfile://usr/d'}"))).endsWith(":ok"));
        assertEquals("rmdir:ok", msg(host.await("rmdir", p("{'dirPath':'finfile://usr/d','recursive':true}"))));
        assertEquals("access:fail no such file or directory finfile://usr/d", msg(host.await("access", p("{'path':'finfile://usr/d'}"))));
    }

    @Test
    public void tempFilesAreSavedListedAndRemoved() throws Exception {
        // A temporary file, as a download leaves one.
        File temp = new File(AppletTempDirProvider.Companion.createByAppConfig(host.getActivity(), host.app.getAppConfig()).getDirForWrite(), "tmp_t.txt");
        temp.getParentFile().mkdirs();
        java.nio.file.Files.write(temp.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
        JSONObject info = host.await("getFileInfo", p("{'filePath':'finfile://tmp_t.txt'}"));
        assertEquals(3, info.getInt("size"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", info.getString("digest"));
        String saved = host.await("saveFile", p("{'tempFilePath':'finfile://tmp_t.txt'}")).getString("savedFilePath");
        // Without a filePath, saveFile gives the file a store_ name, and it then appears in the
        // saved list.
        assertTrue(saved, saved.startsWith("finfile://store_"));
        JSONArray list = host.await("getSavedFileList", "{}").getJSONArray("fileList");
        assertEquals(1, list.length());
        assertEquals(3, host.await("getSavedFileInfo", p("{'filePath':'" + saved + "'}")).getInt("size"));
        assertEquals("removeSavedFile:ok", msg(host.await("removeSavedFile", p("{'filePath':'" + saved + "'}"))));
        // Removing the saved file empties the list.
        assertEquals(0, host.await("getSavedFileList", "{}").getJSONArray("fileList").length());
        // A usr path is not a temp path, so saveFile refuses it.
        assertEquals("saveFile:fail it is not a tempFilePath", msg(host.await("saveFile", p("{'tempFilePath':'finfile://usr/none'}"))));
    }

    @Test
    public void aTempFileIsSavedAtTheGivenUsrPath() throws Exception {
        File temp = new File(AppletTempDirProvider.Companion.createByAppConfig(host.getActivity(), host.app.getAppConfig()).getDirForWrite(), "tmp_u.txt");
        temp.getParentFile().mkdirs();
        java.nio.file.Files.write(temp.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
        // With a filePath given, that usr path becomes the saved path, and the parent dir s is
        // made for it.
        assertEquals("finfile://usr/s/u.txt", host.await("saveFile", p("{'tempFilePath':'finfile://tmp_u.txt','filePath':'finfile://usr/s/u.txt'}")).getString("savedFilePath"));
        assertEquals("abc", host.await("readFile", p("{'filePath':'finfile://usr/s/u.txt','encoding':'utf8'}")).getString("data"));
    }

    @Test
    public void aFileIsGivenAsBase64AndADocumentOpensInTheSystemsChooser() throws Exception {
        host.sync("writeFileSync", p("{'filePath':'finfile://usr/r.pdf','data':'hi'}"));
        // The two written bytes come back as base64.
        assertEquals("aGk=", host.await("fileToBase64", p("{'url':'finfile://usr/r.pdf'}")).getString("data"));
        assertEquals("url is empty or invalid", msg(host.await("fileToBase64", p("{'url':'https://example.com/a'}"))));

        host.await("openDocument", p("{'filePath':'finfile://usr/r.pdf'}"));
        // openDocument starts a chooser; the view Intent sits inside it as EXTRA_INTENT.
        Intent chooser = org.robolectric.Shadows.shadowOf(host.getActivity()).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The .pdf extension gives application/pdf, while a .txt file is refused below.
        assertEquals("application/pdf", view.getType());
        host.sync("writeFileSync", p("{'filePath':'finfile://usr/r.txt','data':'hi'}"));
        assertEquals("openDocument:fail fileType not supported", msg(host.await("openDocument", p("{'filePath':'finfile://usr/r.txt'}"))));
        // A missing file fails as invalid data.
        assertEquals("openDocument:fail invalid data", msg(host.await("openDocument", p("{'filePath':'finfile://usr/none.pdf'}"))));
    }

    @Test
    public void aDocumentIsOfferedToOtherAppsAsAContentUriOfItsFile() throws Exception {
        host.sync("writeFileSync", p("{'filePath':'finfile://usr/s.pdf','data':'hi'}"));
        host.await("openDocument", p("{'filePath':'finfile://usr/s.pdf'}"));
        Intent chooser = org.robolectric.Shadows.shadowOf(host.getActivity()).getNextStartedActivity();
        // A file: URI sent to another app throws FileUriExposedException on Android 7 and later.
        android.net.Uri uri = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getData();
        // The content URI opens through the activity's ContentResolver and yields the written
        // bytes.
        assertEquals("content", uri.getScheme());
        try (java.io.InputStream in = host.getActivity().getContentResolver().openInputStream(uri)) {
            assertEquals("hi", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void zipsAreUnpackedAndTheirEntriesRead() throws Exception {
        File zip = new File(AppletUsrDirProvider.Companion.createByAppConfig(host.getActivity(), host.app.getAppConfig()).getDirForWrite(), "z.zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("in/a.txt"));
            out.write("zipped".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        JSONObject entries = host.await("readZipEntry", p("{'filePath':'finfile://usr/z.zip','entries':'all','encoding':'utf8'}"));
        // With the WebView engine an entry is answered as an address the page reads it from.
        assertEquals("https://usr/z.zip?_type=finfile&event=readZipEntry&path=in/a.txt&encoding=utf8&position=0&length=-1",
                entries.getJSONObject("entries").getJSONObject("in/a.txt").getString("url"));
        // unzip keeps the entry's in/ subdirectory under targetPath.
        assertEquals("unzip:ok", msg(host.await("unzip", p("{'zipFilePath':'finfile://usr/z.zip','targetPath':'finfile://usr/out'}"))));
        assertEquals("zipped", host.await("readFile", p("{'filePath':'finfile://usr/out/in/a.txt','encoding':'utf8'}")).getString("data"));
    }

    @Test
    public void descriptorsOpenWriteReadAndClose() throws Exception {
        // Flag w+ creates the file, and the returned fd is the handle that later calls pass.
        String fd = host.await("open", p("{'filePath':'finfile://usr/fd.txt','flag':'w+'}")).getString("fd");
        assertEquals("write:ok", msg(host.await("write", p("{'fd':'" + fd + "','data':'hello','encoding':'utf8'}"))));
        assertEquals(5, host.await("fstat", p("{'fd':'" + fd + "'}")).getJSONObject("stats").getInt("size"));
        // Truncating to 4 keeps the first four bytes, which readFile sees after close.
        assertEquals("ftruncate:ok", msg(host.await("ftruncate", p("{'fd':'" + fd + "','length':4}"))));
        assertEquals("close:ok", msg(host.await("close", p("{'fd':'" + fd + "'}"))));
        assertEquals("hell", host.await("readFile", p("{'filePath':'finfile://usr/fd.txt','encoding':'utf8'}")).getString("data"));
        // truncate works by path, without a descriptor.
        assertEquals("truncate:ok", msg(host.await("truncate", p("{'filePath':'finfile://usr/fd.txt','length':1}"))));
        assertEquals("h", host.await("readFile", p("{'filePath':'finfile://usr/fd.txt','encoding':'utf8'}")).getString("data"));
    }
}
