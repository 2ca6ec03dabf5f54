package com.syvonix.lib.applet.modules.favorite.resp

/** The store's answer to adding or removing a favourite: the reply's envelope is all it says. */
class AppletFavoriteStateChangeResp
