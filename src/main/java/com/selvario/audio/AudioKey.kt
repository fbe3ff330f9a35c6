package com.selvario.audio

/** Key bundle; its contents are kept out of [toString]. */
class AudioKey(val bundle: String) {
    /**
     * As a plain class, AudioKey compares by identity, not by bundle contents.
     */
    override fun toString() = "AudioKey(hidden)"
}
