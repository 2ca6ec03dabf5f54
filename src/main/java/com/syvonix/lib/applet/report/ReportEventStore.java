/*
 * Defines a store that records report events, one method per event kind, and saves and reads
 * stored events per app id. Each record method takes the same leading context (appId,
 * frameworkVersion, scene, isDebug, appVersion, userId, deviceId), then fields for that event,
 * then an int eventType and a ReportMode. The nested DefaultImpls class holds static bridges that
 * let a caller omit reportMode: the caller passes a bitmask of omitted arguments plus a marker,
 * and the bridge substitutes ReportMode.DEFAULT before calling the store's own method. How insert,
 * saveEvents and queryEvents persist events is left to the implementing class.
 */
package com.syvonix.lib.applet.report;

import com.syvonix.lib.applet.db.entity.ReportEvent;

import java.util.List;

/**
 * Implementations decide how each record call becomes a stored event. The interface fixes only the
 * argument order, which the DefaultImpls bridges mirror position by position, so moving a
 * parameter here also moves its mask bit.
 */
public interface ReportEventStore {

    /**
     * Page load carries both a timestamp and a duration. scene and isDebug are boxed types, so
     * callers may pass null for them, while the long and int fields always carry a value.
     */
    void recordPageLoad(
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

    /**
     * This method takes exitTime where its neighbours take timestamp. DefaultImpls has no bridge
     * for it, so callers always pass reportMode explicitly.
     */
    void recordApiError(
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

    /**
     * Page show has a timestamp but no duration, which moves reportMode to index 11 instead of
     * recordPageLoad's 12; its bridge therefore tests bit 0x800.
     */
    void recordPageShow(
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

    /**
     * Takes a duration alongside timestamp, in the same order as recordPageLoad.
     */
    void recordPageHide(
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

    /**
     * Custom data has no page id or path; the payload arrives as a single String in data, placed
     * after timestamp.
     */
    void recordCustomData(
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

    /**
     * The longest signature: besides timestamp it takes the launch URL, startAt, path and query.
     * That puts reportMode at index 13 and its mask bit at 1 << 13 = 0x2000.
     */
    void recordAppletStart(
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

    /**
     * The String reason comes before timestamp here, the reverse of most methods, where timestamp
     * leads the event fields.
     */
    void recordAppletStartFail(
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

    /**
     * Has the same shape as recordAppletStartFail, with name in place of reason. DefaultImpls
     * offers no bridge for it, so reportMode is always supplied by the caller.
     */
    void recordAppletLaunchFail(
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

    /**
     * timestamp, startAt and duration are three adjacent longs, so swapping two of them at a call
     * site still compiles; callers must keep this order.
     */
    void recordAppletClose(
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

    /**
     * The monitoring sample is split into category, action and a String value, with timestamp
     * between action and value.
     */
    void recordApmMonitor(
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

    /**
     * path comes after duration here, whereas recordPageHide places path before timestamp.
     */
    void recordAppletHide(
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

    /**
     * Show, share, launch and element-click events carry only the common context, a timestamp and
     * eventType. Their four signatures are therefore identical, and all of their bridges test bit
     * 0x200.
     */
    void recordAppletShow(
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

    void recordAppletShare(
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

    void recordAppletLaunch(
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

    /**
     * Takes no identifier for the clicked element, only the common context and a timestamp.
     */
    void recordElementClick(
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

    /**
     * Because the parameter is List<? extends ReportEvent>, a list typed with any ReportEvent
     * subclass can be passed without first building a List<ReportEvent>.
     */
    void saveEvents(String appId, List<? extends ReportEvent> events);

    /**
     * Returns events for one app as plain ReportEvent values; limit bounds the result, and how
     * zero or negative limits behave depends on the implementation.
     */
    List<ReportEvent> queryEvents(String appId, int limit);

    /**
     * Each bridge in DefaultImpls falls back to DEFAULT when its mask bit for reportMode is set.
     */
    enum ReportMode {
        DEFAULT,
        DIRECT,
        APPLET_RUNNING_DEFAULT_OR_DIRECT
    }

    /**
     * Marker type with no members; insert accepts any implementation of it through its type
     * parameter bound.
     */
    interface ReportEventItem {

    }

    // Default-argument bridges: a set bit in mask replaces reportMode with DEFAULT.
    final class DefaultImpls {
        /**
         * Example: mask 0x2000 with reportMode DIRECT records DEFAULT, and mask 0 passes DIRECT
         * through. Bits for other positions, such as 0x1000, are ignored, because only reportMode
         * has a fallback.
         */
        public static void recordAppletStart$default(ReportEventStore store, String appId,
                String frameworkVersion, Integer scene, Boolean isDebug, String appVersion, String userId,
                String deviceId, long timestamp, String launchUrl, long startAt, String path, String query,
                int eventType, ReportMode reportMode, int mask, Object marker) {
            // Only a null marker reaches the store; every other argument is forwarded unchanged
            // and in the same order.
            if (marker == null) {
                store.recordAppletStart(appId, frameworkVersion, scene, isDebug, appVersion, userId, deviceId,
                        timestamp, launchUrl, startAt, path, query, eventType,
                        (mask & 0x2000) != 0 ? ReportMode.DEFAULT : reportMode);
                return;
            }
            // With a non-null marker the store is never called; the call throws instead.
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: recordAppletStart");
        }

        /**
         * pageId and path sit between deviceId and timestamp, putting reportMode at index 12, so
         * bit 0x1000 selects DEFAULT. A mask of 0x1001 still changes only reportMode.
         */
        public static void recordPageLoad$default(ReportEventStore store, String appId,
                String frameworkVersion, Integer scene, Boolean isDebug, String appVersion, String userId,
                String deviceId, String pageId, String path, long timestamp, long duration, int eventType,
                ReportMode reportMode, int mask, Object marker) {
            if (marker == null) {
                store.recordPageLoad(appId, frameworkVersion, scene, isDebug, appVersion, userId, deviceId,
                        pageId, path, timestamp, duration, eventType,
                        (mask & 0x1000) != 0 ? ReportMode.DEFAULT : reportMode);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: recordPageLoad");
        }

        /**
         * Nine arguments precede reportMode, so its bit is 1 << 9 = 0x200. When that bit is set,
         * the passed reportMode is ignored, so a null placeholder never reaches the store.
         */
        public static void recordAppletShow$default(ReportEventStore store, String appId,
                String frameworkVersion, Integer scene, Boolean isDebug, String appVersion, String userId,
                String deviceId, long timestamp, int eventType, ReportMode reportMode, int mask, Object marker) {
            if (marker == null) {
                store.recordAppletShow(appId, frameworkVersion, scene, isDebug, appVersion, userId, deviceId,
                        timestamp, eventType, (mask & 0x200) != 0 ? ReportMode.DEFAULT : reportMode);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: recordAppletShow");
        }

        /**
         * Same argument layout as recordAppletShow, so reportMode is again bit 0x200.
         */
        public static void recordElementClick$default(ReportEventStore store, String appId,
                String frameworkVersion, Integer scene, Boolean isDebug, String appVersion, String userId,
                String deviceId, long timestamp, int eventType, ReportMode reportMode, int mask, Object marker) {
            if (marker == null) {
                store.recordElementClick(appId, frameworkVersion, scene, isDebug, appVersion, userId, deviceId,
                        timestamp, eventType, (mask & 0x200) != 0 ? ReportMode.DEFAULT : reportMode);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: recordElementClick");
        }

        /**
         * Same argument layout as recordAppletShow, so reportMode is again bit 0x200.
         */
        public static void recordAppletShare$default(ReportEventStore store, String appId,
                String frameworkVersion, Integer scene, Boolean isDebug, String appVersion, String userId,
                String deviceId, long timestamp, int eventType, ReportMode reportMode, int mask, Object marker) {
            if (marker == null) {
                store.recordAppletShare(appId, frameworkVersion, scene, isDebug, appVersion, userId, deviceId,
                        timestamp, eventType, (mask & 0x200) != 0 ? ReportMode.DEFAULT : reportMode);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: recordAppletShare");
        }

        /**
         * duration and path follow timestamp, putting reportMode at index 11 and its bit at 0x800.
         */
        public static void recordAppletHide$default(ReportEventStore store, String appId,
                String frameworkVersion, Integer scene, Boolean isDebug, String appVersion, String userId,
                String deviceId, long timestamp, long duration, String path, int eventType, ReportMode reportMode,
                int mask, Object marker) {
            if (marker == null) {
                store.recordAppletHide(appId, frameworkVersion, scene, isDebug, appVersion, userId, deviceId,
                        timestamp, duration, path, eventType,
                        (mask & 0x800) != 0 ? ReportMode.DEFAULT : reportMode);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: recordAppletHide");
        }

        /**
         * Same argument layout as recordAppletShow, so reportMode is again bit 0x200.
         */
        public static void recordAppletLaunch$default(ReportEventStore store, String appId,
                String frameworkVersion, Integer scene, Boolean isDebug, String appVersion, String userId,
                String deviceId, long timestamp, int eventType, ReportMode reportMode, int mask, Object marker) {
            if (marker == null) {
                store.recordAppletLaunch(appId, frameworkVersion, scene, isDebug, appVersion, userId, deviceId,
                        timestamp, eventType, (mask & 0x200) != 0 ? ReportMode.DEFAULT : reportMode);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: recordAppletLaunch");
        }

        /**
         * reason and timestamp put reportMode at index 10, bit 0x400. This is the same bit
         * recordCustomData tests, because both have two event fields between deviceId and
         * eventType.
         */
        public static void recordAppletStartFail$default(ReportEventStore store, String appId,
                String frameworkVersion, Integer scene, Boolean isDebug, String appVersion, String userId,
                String deviceId, String reason, long timestamp, int eventType, ReportMode reportMode, int mask,
                Object marker) {
            if (marker == null) {
                store.recordAppletStartFail(appId, frameworkVersion, scene, isDebug, appVersion, userId,
                        deviceId, reason, timestamp, eventType,
                        (mask & 0x400) != 0 ? ReportMode.DEFAULT : reportMode);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: recordAppletStartFail");
        }

        /**
         * Three longs plus path push reportMode to index 12, bit 0x1000. That matches
         * recordPageLoad's bit even though the fields differ.
         */
        public static void recordAppletClose$default(ReportEventStore store, String appId,
                String frameworkVersion, Integer scene, Boolean isDebug, String appVersion, String userId,
                String deviceId, long timestamp, long startAt, long duration, String path, int eventType,
                ReportMode reportMode, int mask, Object marker) {
            if (marker == null) {
                store.recordAppletClose(appId, frameworkVersion, scene, isDebug, appVersion, userId, deviceId,
                        timestamp, startAt, duration, path, eventType,
                        (mask & 0x1000) != 0 ? ReportMode.DEFAULT : reportMode);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: recordAppletClose");
        }

        /**
         * pageId, path and timestamp put reportMode at index 11, bit 0x800. A mask of 0x1000 taken
         * from recordPageLoad would leave reportMode untouched here.
         */
        public static void recordPageShow$default(ReportEventStore store, String appId,
                String frameworkVersion, Integer scene, Boolean isDebug, String appVersion, String userId,
                String deviceId, String pageId, String path, long timestamp, int eventType, ReportMode reportMode,
                int mask, Object marker) {
            if (marker == null) {
                store.recordPageShow(appId, frameworkVersion, scene, isDebug, appVersion, userId, deviceId,
                        pageId, path, timestamp, eventType,
                        (mask & 0x800) != 0 ? ReportMode.DEFAULT : reportMode);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: recordPageShow");
        }

        /**
         * Same layout as recordPageLoad, so reportMode is argument 12 and its bit is 0x1000.
         */
        public static void recordPageHide$default(ReportEventStore store, String appId,
                String frameworkVersion, Integer scene, Boolean isDebug, String appVersion, String userId,
                String deviceId, String pageId, String path, long timestamp, long duration, int eventType,
                ReportMode reportMode, int mask, Object marker) {
            if (marker == null) {
                store.recordPageHide(appId, frameworkVersion, scene, isDebug, appVersion, userId, deviceId,
                        pageId, path, timestamp, duration, eventType,
                        (mask & 0x1000) != 0 ? ReportMode.DEFAULT : reportMode);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: recordPageHide");
        }

        /**
         * category, action, timestamp and value put reportMode at index 12, bit 0x1000.
         */
        public static void recordApmMonitor$default(ReportEventStore store, String appId,
                String frameworkVersion, Integer scene, Boolean isDebug, String appVersion, String userId,
                String deviceId, String category, String action, long timestamp, String value, int eventType,
                ReportMode reportMode, int mask, Object marker) {
            if (marker == null) {
                store.recordApmMonitor(appId, frameworkVersion, scene, isDebug, appVersion, userId, deviceId,
                        category, action, timestamp, value, eventType,
                        (mask & 0x1000) != 0 ? ReportMode.DEFAULT : reportMode);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: recordApmMonitor");
        }

        /**
         * Tests the same bit, 0x400, as recordAppletStartFail; here timestamp precedes data.
         */
        public static void recordCustomData$default(ReportEventStore store, String appId,
                String frameworkVersion, Integer scene, Boolean isDebug, String appVersion, String userId,
                String deviceId, long timestamp, String data, int eventType, ReportMode reportMode, int mask,
                Object marker) {
            if (marker == null) {
                store.recordCustomData(appId, frameworkVersion, scene, isDebug, appVersion, userId, deviceId,
                        timestamp, data, eventType, (mask & 0x400) != 0 ? ReportMode.DEFAULT : reportMode);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: recordCustomData");
        }
    }

}
