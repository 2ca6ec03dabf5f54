/*
 * Stand-in for the liveness SDK's native libraries libcsgface3.so and libFaceActionFmpJni.so,
 * which no registry serves: an empty shared library built for the host (target/native), so that
 * the SDK's loader finds both names. The members the SDK calls through JNI are the plain Java
 * stand-ins beside it (com/renlarel/action/fmp/liveness/lib/jni).
 */
int renlarel_stub_library;
