/*
 * Writes a one-entry zip with zip4j for each of three parameter sets (stored, default,
 * AES-encrypted), reads the entry's header back from disk, and checks that ZipHeaderUtils yields
 * the same version-needed-to-extract and version-made-by values that zip4j wrote. It then calls
 * the version selection directly with an entry size above the 4 GB limit. The TemporaryFolder rule
 * owns every zip written and deletes it after the test.
 */
package com.syvonix.lib.applet.external.zip.util;

import static org.junit.Assert.assertEquals;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.headers.VersionNeededToExtract;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;
import net.lingala.zip4j.util.RawIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;

/** The versions a zip entry's header carries, checked against a real zip the test writes. */
public class ZipHeaderUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each call gets its own file, named by nanoTime, so one zip never gathers several entries,
     * which would make get(0) return an earlier entry instead of this one.
     */
    private FileHeader write(ZipParameters p) throws Exception {
        p.setFileNameInZip("a.txt");
        File file = new File(tmp.getRoot(), System.nanoTime() + ".zip");
        // The password only matters for the AES parameters; zip4j uses it when the entry is set to
        // be encrypted.
        ZipFile zip = new ZipFile(file, "pw".toCharArray());
        zip.addStream(new ByteArrayInputStream("hello hello hello".getBytes()), p);
        // A fresh ZipFile with no password reopens the file, so the header comes from the bytes on
        // disk rather than from the writer's state; reading headers needs no password.
        return new ZipFile(file).getFileHeaders().get(0);
    }

    @Test
    public void theHeadersVersionsAreThoseOfTheEntrysParameters() throws Exception {
        ZipParameters stored = new ZipParameters();
        stored.setCompressionMethod(CompressionMethod.STORE);
        ZipParameters deflated = new ZipParameters();
        ZipParameters aes = new ZipParameters();
        aes.setEncryptFiles(true);
        aes.setEncryptionMethod(EncryptionMethod.AES);
        for (ZipParameters p : new ZipParameters[]{stored, deflated, aes}) {
            FileHeader header = write(p);
            // getVersionNeededToExtract gives the raw int from the header, so the enum chosen by
            // the utility is compared through its code.
            assertEquals(ZipHeaderUtils.selectCompressionType(p).getCode(), header.getVersionNeededToExtract());
            assertEquals(ZipHeaderUtils.getVersionMadeBy(p, new RawIO()), header.getVersionMadeBy());
        }
        assertEquals(VersionNeededToExtract.DEFAULT, ZipHeaderUtils.selectCompressionType(stored));
        assertEquals(VersionNeededToExtract.AES_ENCRYPTED, ZipHeaderUtils.selectCompressionType(aes));
        // an entry over 4 GB needs ZIP64, unless AES encryption asks more
        deflated.setEntrySize(1L << 33);
        assertEquals(VersionNeededToExtract.ZIP_64_FORMAT, ZipHeaderUtils.selectCompressionType(deflated));
        // The same size on the AES parameters shows which requirement takes priority when both
        // apply.
        aes.setEntrySize(1L << 33);
        assertEquals(VersionNeededToExtract.AES_ENCRYPTED, ZipHeaderUtils.selectCompressionType(aes));
    }
}
