package com.selvario.widgets

/**
 * Told each time the stored snapshot changes, so whatever shows it (a tray menu) can redraw.
 * Nothing is listening until [listener] is set.
 */
object SnapshotListener {
    @Volatile
    var listener: () -> Unit = NoOpAction.action

    fun onChanged() = listener()
}
