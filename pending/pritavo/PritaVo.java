package pritavo;

import android.content.Context;

import channel.support.MethodDispatcher;

import collect.MapCapacity;

import contacts.ContactsHandler;

import java.util.Map;
import java.util.concurrent.ExecutorService;

import pairs.PairFactory;

public final class PritaVo extends MethodDispatcher {
    public final Context context;
    public final ExecutorService executor;
    public final ContactsHandler contactsHandler;
    /**
     * Built once in the constructor; only the method name "get" is routed, to the single
     * ContactsHandler.
     */
    public final Map<String, ?> handlerMap;

    @Override
    public Map<String, ?> getHandlers() { return handlerMap; }

    public PritaVo(Context context, ExecutorService executor) {
        this.context = context;
        this.executor = executor;
        this.contactsHandler = new ContactsHandler(context, executor);
        this.handlerMap = MapCapacity.of(PairFactory.pair("get", contactsHandler));
    }
}
