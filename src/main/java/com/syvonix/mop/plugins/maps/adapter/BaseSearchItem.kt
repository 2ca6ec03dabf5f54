package com.syvonix.mop.plugins.maps.adapter

/** A row of the picker's list: its data, its layout and the factory of its holder. */
abstract class BaseSearchItem<T>(val data: T) {
    abstract fun getLayoutId(): Int
    abstract fun getHolderFactory(): ViewHolderFactory<out BaseHolder<*>>?
}
