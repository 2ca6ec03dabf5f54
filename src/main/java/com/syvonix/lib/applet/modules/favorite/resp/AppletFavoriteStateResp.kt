package com.syvonix.lib.applet.modules.favorite.resp

/** Whether the user has the applet among their favourites. */
data class AppletFavoriteStateResp(val isFavorite: Boolean)
