/*
 * Pairs a SpanLocation with start and end long values, stored as given.
 */
package crashreport;

public final class Span {
    public final SpanLocation location;
    public final long start;
    public final long end;

    public Span(SpanLocation location, long start, long end) {
        this.location = location;
        this.start = start;
        this.end = end;
    }
}
