package app.coroutines;

import ae.m_2;
import ae.n_2;
import ae.z_2;

import app.dispatch.y0_2;

import fe.e_2;

import util.collect.j_2;

import kotlin.jvm.functions.Function2;

public abstract class CoroutineStartKt {
    /**
     * Anything thrown while starting is passed to completion and then rethrown to the caller.
     */
    public static final void startCoroutine(e_2 continuation, e_2 completion) {
        try {
            e_2 intercepted = ge.b_2.c(continuation);
            m_2.a_2 companion = m_2.b;
            j_2.b(intercepted, m_2.b(z_2.a));
        } catch (Throwable exception) {
            resumeWithException(completion, exception);
        }
    }

    public static final void startCoroutineWithValue(Function2 function, Object receiver, e_2 completion) {
        try {
            e_2 intercepted = ge.b_2.c(ge.b_2.a(function, receiver, completion));
            m_2.a_2 companion = m_2.b;
            j_2.b(intercepted, m_2.b(z_2.a));
        } catch (Throwable exception) {
            resumeWithException(completion, exception);
        }
    }

    /**
     * A y0_2 is unwrapped to its cause before completion sees it. The same throwable is then
     * rethrown unchecked.
     */
    public static final void resumeWithException(e_2 completion, Throwable exception) {
        try {
            Throwable cause = exception;
            if (exception instanceof y0_2) {
                cause = ((y0_2) exception).getCause();
            }
            m_2.a_2 companion = m_2.b;
            completion.resumeWith(m_2.b(n_2.a(cause)));
            // Rethrown even after completion accepted it. If resumeWith itself throws, that
            // throwable is propagated instead.
            throw cause;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast erases to Throwable, so checked exceptions pass without a throws
        // clause. The return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
