/*
 * Supplies Gson with the generic List<Marker> type when parsing markers.
 */
package com.syvonix.mop.plugins.maps.apis.map

import com.syvonix.mop.plugins.maps.map.model.Marker
import com.google.gson.reflect.TypeToken

class MarkerListType : TypeToken<List<Marker>>()
