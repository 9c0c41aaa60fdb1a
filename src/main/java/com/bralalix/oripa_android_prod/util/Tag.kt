package com.bralalix.oripa_android_prod.util

/**
 * The receiver's simple class name, for log tags.
 */
val Any.TAG: String
    get() = javaClass.simpleName
