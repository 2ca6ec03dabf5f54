package com.syvonix.lib.applet.performance;

import static org.junit.Assert.assertEquals;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.main.host.RecordingHost;
import com.syvonix.lib.applet.performance.manager.PerformanceManagerImpl;
import com.syvonix.lib.applet.sdk.model.Performance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** J41: the applet's performance timeline: traces paired, the buffer bounded, observers told. */
@RunWith(RobolectricTestRunner.class)
public class PerformanceTimelineTest {

    private static Performance entry(String id, String type, String name, long start) {
        Performance p = new Performance();
        p.setId(id);
        p.setType(type);
        p.setName(name);
        p.setStartTime(start);
        return p;
    }

    private RecordingHost host() {
        FinAppInfo info = new FinAppInfo();
        info.setAppId("app1");
        return new RecordingHost(Robolectric.buildActivity(FragmentActivity.class).setup().get(), info);
    }

    @Test
    public void aTraceEndIsTimedFromItsStartAndObserversHearIt() {
        RecordingHost host = host();
        PerformanceManagerImpl manager = new PerformanceManagerImpl(host);
        manager.enablePerformanceObserver(true, List.of("navigation"));
        manager.traceEventStart(entry(null, "navigation", "appLaunch", 1000));
        manager.traceEventEnd(entry(null, "navigation", "appLaunch", 1250));
        Performance p = manager.getPerformanceList().get(0);
        assertEquals(Long.valueOf(250), p.getDuration());
        assertEquals(Long.valueOf(1000), p.getStartTime());
        assertEquals(1, host.serviceEvents.size());
        String event = host.serviceEvents.get(0);
        assertEquals(true, event.startsWith("onPerformanceObserver {\"data\":[{"));
        assertEquals(true, event.contains("\"entryType\":\"navigation\""));
    }

    @Test
    public void innerEntriesAndOtherTypesAreKeptQuietAndTheBufferIsBounded() {
        RecordingHost host = host();
        PerformanceManagerImpl manager = new PerformanceManagerImpl(host);
        manager.enablePerformanceObserver(true, List.of("render"));
        manager.setPerformanceBufferSize(2);
        manager.addPerformance(entry("inner", "render", "processLaunch", 1));
        manager.addPerformance(entry(null, "navigation", "a", 2));
        manager.addPerformance(entry(null, "render", "b", 3));
        manager.addPerformance(entry(null, "render", "c", 4));
        assertEquals(List.of("onPerformanceObserver {\"data\":[" + "{\"entryType\":\"render\",\"name\":\"b\",\"startTime\":3}]}",
                "onPerformanceObserver {\"data\":[{\"entryType\":\"render\",\"name\":\"c\",\"startTime\":4}]}"), host.serviceEvents);
        StringBuilder names = new StringBuilder();
        for (Performance p : manager.getPerformanceList()) {
            names.append(p.getName()).append(' ');
        }
        // Two non-inner entries at most; the oldest go first.
        assertEquals("b c ", names.toString());
    }
}
