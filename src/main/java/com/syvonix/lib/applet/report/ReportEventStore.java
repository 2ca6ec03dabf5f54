package com.syvonix.lib.applet.report;

import com.syvonix.lib.applet.db.entity.ReportEvent;

import java.util.List;

/**
 * Every record method takes the same seven leading context arguments, appId through deviceId, and
 * ends with eventType and reportMode. The bit positions used in DefaultImpls depend on this order,
 * so inserting or reordering a parameter means changing the mask constants too.
 */
public interface ReportEventStore {

    void recordPageLoadEvent(
            String appId,
            String frameworkVersion,
            Integer scene,
            Boolean isDebug,
            String appVersion,
            String userId,
            String deviceId,
            String pageId,
            String path,
            long timestamp,
            long duration,
            int eventType,
            ReportMode reportMode);

    void recordPageExit(
            String appId,
            String frameworkVersion,
            Integer scene,
            Boolean isDebug,
            String appVersion,
            String userId,
            String deviceId,
            String pageId,
            String path,
            long exitTime,
            int eventType,
            ReportMode reportMode);

    void recordPageShowEvent(
            String appId,
            String frameworkVersion,
            Integer scene,
            Boolean isDebug,
            String appVersion,
            String userId,
            String deviceId,
            String pageId,
            String path,
            long timestamp,
            int eventType,
            ReportMode reportMode);

    void recordPageHideEvent(
            String appId,
            String frameworkVersion,
            Integer scene,
            Boolean isDebug,
            String appVersion,
            String userId,
            String deviceId,
            String pageId,
            String path,
            long timestamp,
            long duration,
            int eventType,
            ReportMode reportMode);

    void recordCustomDataEvent(
            String appId,
            String frameworkVersion,
            Integer scene,
            Boolean isDebug,
            String appVersion,
            String userId,
            String deviceId,
            long timestamp,
            String data,
            int eventType,
            ReportMode reportMode);

    void recordAppletStartEvent(
            String appId,
            String frameworkVersion,
            Integer scene,
            Boolean isDebug,
            String appVersion,
            String userId,
            String deviceId,
            long timestamp,
            String launchUrl,
            long startAt,
            String path,
            String query,
            int eventType,
            ReportMode reportMode);

    void recordAppletStartFailEvent(
            String appId,
            String frameworkVersion,
            Integer scene,
            Boolean isDebug,
            String appVersion,
            String userId,
            String deviceId,
            String reason,
            long timestamp,
            int eventType,
            ReportMode reportMode);

    void recordEvent(
            String appId,
            String frameworkVersion,
            Integer scene,
            Boolean isDebug,
            String appVersion,
            String userId,
            String deviceId,
            String name,
            long timestamp,
            int eventType,
            ReportMode reportMode);

    void recordAppletCloseEvent(
            String appId,
            String frameworkVersion,
            Integer scene,
            Boolean isDebug,
            String appVersion,
            String userId,
            String deviceId,
            long timestamp,
            long startAt,
            long duration,
            String path,
            int eventType,
            ReportMode reportMode);

    void recordApmMonitorEvent(
            String appId,
            String frameworkVersion,
            Integer scene,
            Boolean isDebug,
            String appVersion,
            String userId,
            String deviceId,
            String category,
            String action,
            long timestamp,
            String value,
            int eventType,
            ReportMode reportMode);

    void recordAppletHideEvent(
            String appId,
            String frameworkVersion,
            Integer scene,
            Boolean isDebug,
            String appVersion,
            String userId,
            String deviceId,
            long timestamp,
            long duration,
            String path,
            int eventType,
            ReportMode reportMode);

    void recordAppletShowEvent(
            String appId,
            String frameworkVersion,
            Integer scene,
            Boolean isDebug,
            String appVersion,
            String userId,
            String deviceId,
            long timestamp,
            int eventType,
            ReportMode reportMode);

    void recordAppletShareEvent(
            String appId,
            String frameworkVersion,
            Integer scene,
            Boolean isDebug,
            String appVersion,
            String userId,
            String deviceId,
            long timestamp,
            int eventType,
            ReportMode reportMode);

    void recordAppletLaunchEvent(
            String appId,
            String frameworkVersion,
            Integer scene,
            Boolean isDebug,
            String appVersion,
            String userId,
            String deviceId,
            long timestamp,
            int eventType,
            ReportMode reportMode);

    void recordElementClickEvent(
            String appId,
            String frameworkVersion,
            Integer scene,
            Boolean isDebug,
            String appVersion,
            String userId,
            String deviceId,
            long timestamp,
            int eventType,
            ReportMode reportMode);

    <T extends ReportEventItem> void insert(T event);

    void saveEvents(String appId, List<? extends ReportEvent> events);

    List<ReportEvent> queryEvents(String appId, int limit);

    /**
     * DEFAULT is the value the bridges in DefaultImpls substitute when a caller leaves reportMode
     * out.
     */
    enum ReportMode {
        DEFAULT,
        DIRECT,
        APPLET_RUNNING_DEFAULT_OR_DIRECT
    }

    /**
     * Has no members. It only serves as the upper bound for insert, so any implementing type is
     * accepted there.
     */
    interface ReportEventItem {

    }

    // Default-argument bridges: a set bit in mask replaces reportMode with DEFAULT.
    final class DefaultImpls {
        /**
         * The mask bit for reportMode is 1 shifted left by its zero-based argument position,
         * counting from appId. Here reportMode is argument 13, so the bit is 1 << 13 = 0x2000.
         * Only reportMode can be defaulted, and every other argument is passed through exactly as
         * given.
         */
        public static void recordAppletStartEvent$default(ReportEventStore store, String appId,
                String frameworkVersion, Integer scene, Boolean isDebug, String appVersion, String userId,
                String deviceId, long timestamp, String launchUrl, long startAt, String path, String query,
                int eventType, ReportMode reportMode, int mask, Object marker) {
            // A null marker is the only path that reaches the store. The mask is checked only
            // there.
            if (marker == null) {
                store.recordAppletStartEvent(appId, frameworkVersion, scene, isDebug, appVersion, userId, deviceId,
                        timestamp, launchUrl, startAt, path, query, eventType,
                        (mask & 0x2000) != 0 ? ReportMode.DEFAULT : reportMode);
                return;
            }
            // With a non-null marker the store is never called; the call throws instead.
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: recordAppletStartEvent");
        }

        /**
         * reportMode is argument 12 (pageId and path come before timestamp), so its bit is 0x1000.
         */
        public static void recordPageLoadEvent$default(ReportEventStore store, String appId,
                String frameworkVersion, Integer scene, Boolean isDebug, String appVersion, String userId,
                String deviceId, String pageId, String path, long timestamp, long duration, int eventType,
                ReportMode reportMode, int mask, Object marker) {
            if (marker == null) {
                store.recordPageLoadEvent(appId, frameworkVersion, scene, isDebug, appVersion, userId, deviceId,
                        pageId, path, timestamp, duration, eventType,
                        (mask & 0x1000) != 0 ? ReportMode.DEFAULT : reportMode);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: recordPageLoadEvent");
        }

        /**
         * reportMode is argument 9 after timestamp and eventType, so its bit is 0x200. The
         * element-click, share and launch bridges use the same layout and the same bit.
         */
        public static void recordAppletShowEvent$default(ReportEventStore store, String appId,
                String frameworkVersion, Integer scene, Boolean isDebug, String appVersion, String userId,
                String deviceId, long timestamp, int eventType, ReportMode reportMode, int mask, Object marker) {
            if (marker == null) {
                store.recordAppletShowEvent(appId, frameworkVersion, scene, isDebug, appVersion, userId, deviceId,
                        timestamp, eventType, (mask & 0x200) != 0 ? ReportMode.DEFAULT : reportMode);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: recordAppletShowEvent");
        }

        /**
         * Same argument layout as recordAppletShowEvent, so reportMode is again bit 0x200.
         */
        public static void recordElementClickEvent$default(ReportEventStore store, String appId,
                String frameworkVersion, Integer scene, Boolean isDebug, String appVersion, String userId,
                String deviceId, long timestamp, int eventType, ReportMode reportMode, int mask, Object marker) {
            if (marker == null) {
                store.recordElementClickEvent(appId, frameworkVersion, scene, isDebug, appVersion, userId, deviceId,
                        timestamp, eventType, (mask & 0x200) != 0 ? ReportMode.DEFAULT : reportMode);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: recordElementClickEvent");
        }

        /**
         * Same argument layout as recordAppletShowEvent, so reportMode is again bit 0x200.
         */
        public static void recordAppletShareEvent$default(ReportEventStore store, String appId,
                String frameworkVersion, Integer scene, Boolean isDebug, String appVersion, String userId,
                String deviceId, long timestamp, int eventType, ReportMode reportMode, int mask, Object marker) {
            if (marker == null) {
                store.recordAppletShareEvent(appId, frameworkVersion, scene, isDebug, appVersion, userId, deviceId,
                        timestamp, eventType, (mask & 0x200) != 0 ? ReportMode.DEFAULT : reportMode);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: recordAppletShareEvent");
        }

        /**
         * timestamp, duration, path and eventType put reportMode at argument 11, so its bit is
         * 0x800.
         */
        public static void recordAppletHideEvent$default(ReportEventStore store, String appId,
                String frameworkVersion, Integer scene, Boolean isDebug, String appVersion, String userId,
                String deviceId, long timestamp, long duration, String path, int eventType, ReportMode reportMode,
                int mask, Object marker) {
            if (marker == null) {
                store.recordAppletHideEvent(appId, frameworkVersion, scene, isDebug, appVersion, userId, deviceId,
                        timestamp, duration, path, eventType,
                        (mask & 0x800) != 0 ? ReportMode.DEFAULT : reportMode);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: recordAppletHideEvent");
        }

        /**
         * Same argument layout as recordAppletShowEvent, so reportMode is again bit 0x200.
         */
        public static void recordAppletLaunchEvent$default(ReportEventStore store, String appId,
                String frameworkVersion, Integer scene, Boolean isDebug, String appVersion, String userId,
                String deviceId, long timestamp, int eventType, ReportMode reportMode, int mask, Object marker) {
            if (marker == null) {
                store.recordAppletLaunchEvent(appId, frameworkVersion, scene, isDebug, appVersion, userId, deviceId,
                        timestamp, eventType, (mask & 0x200) != 0 ? ReportMode.DEFAULT : reportMode);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: recordAppletLaunchEvent");
        }

        /**
         * reason comes before timestamp, which puts reportMode at argument 10, so its bit is
         * 0x400.
         */
        public static void recordAppletStartFailEvent$default(ReportEventStore store, String appId,
                String frameworkVersion, Integer scene, Boolean isDebug, String appVersion, String userId,
                String deviceId, String reason, long timestamp, int eventType, ReportMode reportMode, int mask,
                Object marker) {
            if (marker == null) {
                store.recordAppletStartFailEvent(appId, frameworkVersion, scene, isDebug, appVersion, userId,
                        deviceId, reason, timestamp, eventType,
                        (mask & 0x400) != 0 ? ReportMode.DEFAULT : reportMode);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: recordAppletStartFailEvent");
        }

        /**
         * timestamp, startAt, duration, path and eventType put reportMode at argument 12, so its
         * bit is 0x1000.
         */
        public static void recordAppletCloseEvent$default(ReportEventStore store, String appId,
                String frameworkVersion, Integer scene, Boolean isDebug, String appVersion, String userId,
                String deviceId, long timestamp, long startAt, long duration, String path, int eventType,
                ReportMode reportMode, int mask, Object marker) {
            if (marker == null) {
                store.recordAppletCloseEvent(appId, frameworkVersion, scene, isDebug, appVersion, userId, deviceId,
                        timestamp, startAt, duration, path, eventType,
                        (mask & 0x1000) != 0 ? ReportMode.DEFAULT : reportMode);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: recordAppletCloseEvent");
        }

        /**
         * pageId, path, timestamp and eventType put reportMode at argument 11, so its bit is
         * 0x800. This differs from page load and page hide, which also carry duration.
         */
        public static void recordPageShowEvent$default(ReportEventStore store, String appId,
                String frameworkVersion, Integer scene, Boolean isDebug, String appVersion, String userId,
                String deviceId, String pageId, String path, long timestamp, int eventType, ReportMode reportMode,
                int mask, Object marker) {
            if (marker == null) {
                store.recordPageShowEvent(appId, frameworkVersion, scene, isDebug, appVersion, userId, deviceId,
                        pageId, path, timestamp, eventType,
                        (mask & 0x800) != 0 ? ReportMode.DEFAULT : reportMode);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: recordPageShowEvent");
        }

        /**
         * Same layout as recordPageLoadEvent, so reportMode is argument 12 and its bit is 0x1000.
         */
        public static void recordPageHideEvent$default(ReportEventStore store, String appId,
                String frameworkVersion, Integer scene, Boolean isDebug, String appVersion, String userId,
                String deviceId, String pageId, String path, long timestamp, long duration, int eventType,
                ReportMode reportMode, int mask, Object marker) {
            if (marker == null) {
                store.recordPageHideEvent(appId, frameworkVersion, scene, isDebug, appVersion, userId, deviceId,
                        pageId, path, timestamp, duration, eventType,
                        (mask & 0x1000) != 0 ? ReportMode.DEFAULT : reportMode);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: recordPageHideEvent");
        }

        /**
         * category, action, timestamp, value and eventType put reportMode at argument 12, so its
         * bit is 0x1000.
         */
        public static void recordApmMonitorEvent$default(ReportEventStore store, String appId,
                String frameworkVersion, Integer scene, Boolean isDebug, String appVersion, String userId,
                String deviceId, String category, String action, long timestamp, String value, int eventType,
                ReportMode reportMode, int mask, Object marker) {
            if (marker == null) {
                store.recordApmMonitorEvent(appId, frameworkVersion, scene, isDebug, appVersion, userId, deviceId,
                        category, action, timestamp, value, eventType,
                        (mask & 0x1000) != 0 ? ReportMode.DEFAULT : reportMode);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: recordApmMonitorEvent");
        }

        /**
         * timestamp, data and eventType put reportMode at argument 10, so its bit is 0x400.
         */
        public static void recordCustomDataEvent$default(ReportEventStore store, String appId,
                String frameworkVersion, Integer scene, Boolean isDebug, String appVersion, String userId,
                String deviceId, long timestamp, String data, int eventType, ReportMode reportMode, int mask,
                Object marker) {
            if (marker == null) {
                store.recordCustomDataEvent(appId, frameworkVersion, scene, isDebug, appVersion, userId, deviceId,
                        timestamp, data, eventType, (mask & 0x400) != 0 ? ReportMode.DEFAULT : reportMode);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: recordCustomDataEvent");
        }
    }

}
