/*
 * Immutable record of an allocator-detected memory error: which allocator reported it, what kind
 * of error it was and the region involved. The nested enums map stored integer codes to constants
 * and fall back to a default for unknown codes.
 */
package crashreport;

public final class AllocatorReport {

    public enum AllocatorType {
        GWP_ASAN(0),
        SCUDO(1);

        private final int value;

        private AllocatorType(int value) {
            this.value = value;
        }

        public static AllocatorType[] allValues() {
            return new AllocatorType[]{GWP_ASAN, SCUDO};
        }

        public static AllocatorType fromValue(int value) {
            for (AllocatorType v : values()) if (v.value == value) return v;
            // Unknown codes fall back to GWP_ASAN, so fromValue(7) returns GWP_ASAN.
            return GWP_ASAN;
        }
    }

    public enum ErrorType {
        UNKNOWN(0),
        USE_AFTER_FREE(1),
        DOUBLE_FREE(2),
        INVALID_FREE(3),
        BUFFER_OVERFLOW(4),
        BUFFER_UNDERFLOW(5);

        private final int value;

        private ErrorType(int value) {
            this.value = value;
        }

        /**
         * Returns a new array on each call, in declaration order.
         */
        public static ErrorType[] allValues() {
            return new ErrorType[]{UNKNOWN, USE_AFTER_FREE, DOUBLE_FREE, INVALID_FREE, BUFFER_OVERFLOW, BUFFER_UNDERFLOW};
        }

        public static ErrorType fromValue(int value) {
            for (ErrorType v : values()) if (v.value == value) return v;
            // Codes outside 0 to 5 map to UNKNOWN, so fromValue(9) gives UNKNOWN.
            return UNKNOWN;
        }
    }

    public final AllocatorType allocator;
    public final ErrorType errorType;
    public final RegionInfo region;

    public AllocatorReport(AllocatorType allocator, ErrorType errorType, RegionInfo region) {
        this.allocator = allocator;
        this.errorType = errorType;
        this.region = region;
    }
}
