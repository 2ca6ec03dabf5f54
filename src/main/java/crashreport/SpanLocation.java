package crashreport;

/**
 * Where a {@link Span} lies (Span.location); the span keeps it as given.
 */
public final class SpanLocation {
}
