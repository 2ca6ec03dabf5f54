package com.syvonix.lib.applet.page.cover.picker.model

/**
 * A province of the region picker (read from picker/region.json), holding its cities, each holding
 * its districts. A linkage wheel shows [name] and leads to the next level's list.
 */
data class RegionModel(
    val name: String,
    val code: String,
    val extra: String,
    val cities: MutableList<City>
) {
    data class City(
        val name: String,
        val code: String,
        val extra: String,
        val districts: MutableList<District>
    ) {
        data class District(
            val name: String,
            val code: String,
            val extra: String
        )
    }
}
