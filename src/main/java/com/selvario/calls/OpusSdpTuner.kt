/*
 * Adjusts an SDP's Opus settings from an AudioProfile and picks an Opus bitrate from packet loss.
 * applyOpusFmtp merges profile values over any existing fmtp line and adds ptime when none is
 * present; pickBitrate walks a loss ladder.
 */
package com.selvario.calls

/** Edits the Opus `a=fmtp` line. */
object OpusSdpTuner {
    private val opusRtpmapRegex = Regex("a=rtpmap:(\\d+) opus/48000", RegexOption.IGNORE_CASE)

    fun applyOpusFmtp(sdp: String, profile: AudioProfile): String {
        // Only the first Opus rtpmap counts; with none, the SDP is returned unchanged.
        val payload = opusRtpmapRegex.find(sdp)?.groupValues?.get(1) ?: return sdp
        val defaults = linkedMapOf(
            "minptime" to "10",
            "useinbandfec" to if (profile.fec) "1" else "0",
            "usedtx" to if (profile.dtx) "1" else "0",
            "stereo" to "0",
            "sprop-stereo" to "0",
            "maxaveragebitrate" to (profile.maxKbps * 1000).toString(),
        )
        val existing = Regex("a=fmtp:$payload ([^\\r\\n]*)").find(sdp)
        val fmtp = linkedMapOf<String, String>()
        // Existing keys keep their order, but the six defaults overwrite them; a key without '='
        // gets an empty value.
        existing?.groupValues?.get(1)?.split(';')?.forEach { part ->
            val trimmed = part.trim()
            val key = trimmed.substringBefore('=')
            if (key.isNotEmpty()) fmtp[key] = trimmed.substringAfter('=', "")
        }
        fmtp.putAll(defaults)
        val line = "a=fmtp:$payload ${fmtp.entries.joinToString(";") { "${it.key}=${it.value}" }}"
        var munged = if (existing != null) {
            sdp.replaceRange(existing.range, line)
        } else {
            // With no fmtp line yet, the new one goes on its own CRLF line right after the rtpmap.
            val rtpmap = Regex("a=rtpmap:$payload opus/48000[^\\r\\n]*", RegexOption.IGNORE_CASE)
                .find(sdp) ?: return sdp
            sdp.replaceRange(rtpmap.range, rtpmap.value + "\r\n" + line)
        }
        // A ptime anywhere in the SDP stops a new one from being added.
        if (!munged.contains("a=ptime:")) {
            munged = munged.replaceFirst(line, "$line\r\na=ptime:${profile.ptimeMs}")
        }
        return munged
    }

    private val bitrateSteps: List<AudioStep> = listOf(
        AudioStep(0.0, 32),
        AudioStep(3.0, 24),
        AudioStep(8.0, 16),
        AudioStep(15.0, 12),
    )

    /** Takes the bitrate of the last step whose loss threshold is reached, clamped to the profile's range. */
    fun pickBitrate(lossPct: Double, profile: AudioProfile): Int {
        var kbps = profile.maxKbps
        // Later reached steps win, so ladders should rise in loss; 10% loss on the built-in steps
        // reaches 0, 3 and 8, giving 16 kbps before clamping.
        for (step in if (profile.ladder.isEmpty()) bitrateSteps else profile.ladder) {
            if (lossPct >= step.lossPct) kbps = step.kbps
        }
        return kbps.coerceIn(profile.minKbps, profile.maxKbps)
    }
}
