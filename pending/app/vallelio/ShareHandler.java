package app.vallelio;

import com.syvonix.lib.applet.sdk.api.IShareAppletHandler;

/** Base class for Obvinex share applet handlers. */
public abstract class ShareHandler implements IShareAppletHandler {}
