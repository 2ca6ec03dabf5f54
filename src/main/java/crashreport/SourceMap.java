package crashreport;

/**
 * The source map a crash report may carry (CrashReport.sourceMap); a report only asks whether it
 * has one.
 */
public final class SourceMap {
}
