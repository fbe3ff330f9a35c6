package com.selvario.widgets

/**
 * The stored widget snapshot, as JSON text. On the desktop there is no home-screen widget to share
 * it with, so it lives in [TextHolder] for the program's run.
 */
internal object WidgetSnapshotStore {
    fun json(): String? = TextHolder.text

    fun write(text: String) = TextHolder.setText(text)
}
