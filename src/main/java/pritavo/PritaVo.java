/*
 * Routes Flutter contact method calls to their handler by exposing, through getHandlers, a map
 * from method name to handler. The constructor builds one GetContactsHandler from the given
 * context and executor and registers it under "get".
 */
package pritavo;

import android.content.Context;

import channel.support.MethodDispatcher;

import app.contacts.GetContactsHandler;

import channel.support.MethodHandler;

import java.util.Map;
import java.util.concurrent.ExecutorService;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public final class PritaVo extends MethodDispatcher {
    public final Context context;
    public final ExecutorService executor;
    public final GetContactsHandler contactsHandler;
    /**
     * Built once in the constructor; only the method name "get" is routed, to the single
     * GetContactsHandler.
     */
    public final Map<String, MethodHandler> handlerMap;

    @Override
    public Map<String, MethodHandler> getHandlers() { return handlerMap; }

    public PritaVo(Context context, ExecutorService executor) {
        this.context = context;
        this.executor = executor;
        this.contactsHandler = new GetContactsHandler(context, executor);
        // The handler must already exist when mapOf runs, because the map stores that same
        // instance.
        this.handlerMap = MapsKt.mapOf(TuplesKt.to("get", contactsHandler));
    }
}
