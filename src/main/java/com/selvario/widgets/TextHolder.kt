package com.selvario.widgets

/**
 * Holds a single text value; null until it is first set.
 */
internal object TextHolder {
    var text: String? = null
        /**
         * Only setText writes it, with a non-null value, so text never reverts to null.
         */
        private set
    fun setText(value: String) { text = value }
}
