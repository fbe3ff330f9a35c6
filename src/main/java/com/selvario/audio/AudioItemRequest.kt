/*
 * Pairs an item id with a title that may be null.
 */
package com.selvario.audio

data class AudioItemRequest(val itemId: String, val title: String?)
