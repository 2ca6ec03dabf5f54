/*
 * Checks the crash-record value types with plain JUnit. Enum codes map back through fromValue,
 * with a fallback constant for codes that have none, and allValues matches values(). The report
 * and record constructors keep read-only views of their list and map arguments. Later changes to
 * the caller's collections show through, while writes made through the record throw. They also
 * reject null where it is required, and they keep byte arrays by reference.
 */
package crashreport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class CrashRecordsTest {

    @Test
    public void codesMapToTheirValuesAndUnknownCodesFallBack() {
        // Each enum has its own fallback: NONE for CpuArchitecture and UNKNOWN for ErrorType.
        assertSame(CpuArchitecture.X86_64, CpuArchitecture.fromValue(3));
        assertSame(CpuArchitecture.NONE, CpuArchitecture.fromValue(7));
        assertSame(AllocatorReport.AllocatorType.SCUDO, AllocatorReport.AllocatorType.fromValue(1));
        assertSame(AllocatorReport.AllocatorType.GWP_ASAN, AllocatorReport.AllocatorType.fromValue(9));
        assertSame(AllocatorReport.ErrorType.BUFFER_UNDERFLOW, AllocatorReport.ErrorType.fromValue(5));
        assertSame(AllocatorReport.ErrorType.UNKNOWN, AllocatorReport.ErrorType.fromValue(-1));
        // allValues yields the same constants in the same order as values().
        assertArrayEquals(CpuArchitecture.values(), CpuArchitecture.allValues());
        assertArrayEquals(AllocatorReport.ErrorType.values(), AllocatorReport.ErrorType.allValues());
    }

    @Test
    public void reportKeepsReadOnlyViewsOfItsCollections() {
        List<String> frames = new ArrayList<>(Collections.singletonList("#00 pc 0001"));
        Map<String, String> properties = new HashMap<>();
        CrashReport report = report(frames, properties, null);

        // Both changes are made after construction, yet the report sees them: 2 frames and abi set
        // to arm64. It therefore holds views, not copies.
        frames.add("#01 pc 0002");
        properties.put("abi", "arm64");
        assertEquals(2, report.frames.size());
        assertEquals("arm64", report.properties.get("abi"));
        assertThrows(UnsupportedOperationException.class, () -> report.frames.add("x"));
        assertFalse(report.hasSourceMap());
        // hasSourceMap is true only when a non-null SourceMap was passed.
        assertTrue(report(frames, properties, new SourceMap()).hasSourceMap());
        // A null frames list is rejected at construction with a NullPointerException.
        assertThrows(NullPointerException.class, () -> report(null, properties, null));
    }

    @Test
    public void recordsKeepListsAsReadOnlyViewsAndBytesByReference() {
        List<String> frames = new ArrayList<>();
        RegionInfo region = new RegionInfo(0x1000, 0x2000, 0x1000, frames, 7, new ArrayList<>());
        // A frame added after the RegionInfo was built still appears in its view.
        frames.add("malloc");
        assertEquals(Collections.singletonList("malloc"), region.frames);
        assertThrows(UnsupportedOperationException.class, () -> region.extraFrames.add("x"));
        assertThrows(NullPointerException.class, () -> new ThreadStack(1, null));
        assertThrows(NullPointerException.class, () -> new ProcessInfo(1, "p", new ArrayList<>(),
                new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), null, 0, 0));

        byte[] bytes = {1, 2};
        // The blob holds the caller's own array, so any later write to bytes would also be visible
        // through the record.
        assertSame(bytes, new ReportRecord("id", "libc.so", 4, bytes, new Blob(bytes)).blob.data);
    }

    /**
     * Every other argument is fixed, so the frames, the properties and the source map are the only
     * inputs that vary.
     */
    private static CrashReport report(List<String> frames, Map<String, String> properties, SourceMap map) {
        return new CrashReport(CpuArchitecture.ARM64, CpuArchitecture.NONE, "b", "com.x", "p", 1, 2, 3,
                "SIGSEGV", frames, 1, map, "m", new ArrayList<>(), new ArrayList<>(), properties,
                new HashMap<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), 0, true, null);
    }
}
