package app.vallelio;

import com.syvonix.lib.applet.sdk.api.IShareAppletHandler;

/** The host's share handler class, named to the SDK at its start (the SDK creates it by name). */
public class ShareHandler implements IShareAppletHandler {}
