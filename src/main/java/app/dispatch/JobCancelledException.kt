/*
 * A cancellation exception that carries an optional job, records no stack trace, and compares by
 * message, effective job and cause.
 */
package app.dispatch

import java.util.concurrent.CancellationException

class JobCancelledException(
    message: String?,
    cause: Throwable?,
    job: Job?
) : CancellationException(message) {

    @JvmField
    @Transient
    val job: Job? = job

    // Falls back to NoJob when no job was given
    val effectiveJob: Job
        get() = job ?: NoJob

    init {
        if (cause != null) initCause(cause)
    }

    /**
     * Stores an empty trace instead of capturing one, so creating this exception skips the stack
     * walk.
     */
    override fun fillInStackTrace(): Throwable {
        stackTrace = emptyArray()
        return this
    }

    override fun equals(other: Any?): Boolean =
        (other === this) ||
                (other is JobCancelledException) && (other.message == this.message)
                && other.effectiveJob == this.effectiveJob
                && (other.cause == this.cause)

    /**
     * Combines message, effective job and cause with factor 31, the same fields equals compares.
     */
    override fun hashCode(): Int =
        ((((message?.hashCode() ?: 0) * 31 + effectiveJob.hashCode()) * 31
                + (cause?.hashCode() ?: 0)))

    override fun toString(): String = "${super.toString()}; job=$effectiveJob"
}
