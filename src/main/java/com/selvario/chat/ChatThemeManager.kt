/*
 * Parses a built-in JSON catalog of wallpapers, bubble styles and preset themes once, then turns
 * theme ids and per-chat picks into ThemeMode color sets for light or dark mode. resolvePick
 * chooses which ThemePick a chat uses; resolveModeForPick builds on findMode and then applies the
 * pick's own wallpaper and bubble overrides. Every lookup checks the caller's custom theme list
 * before the catalog presets, so a custom theme whose id matches a preset hides that preset. The
 * parsed catalog is the only state held here, and nothing in it is changed after parsing.
 */
package com.selvario.chat

import kotlinx.serialization.json.Json

/**
 * Built-in theme catalog (wallpapers, bubbles and preset themes) and resolution
 * of the theme picks made for chats.
 */
object ChatThemeManager {

    /**
     * Built by lazy on first access, so the JSON is parsed only when some lookup first needs it.
     * Kotlin's default lazy mode is synchronized. If decoding throws, the exception reaches the
     * first caller, and the next access tries again.
     */
    val catalog: ThemeCatalog by lazy { loadCatalog() }

    /**
     * A null id returns null without searching. Otherwise find returns the first wallpaper with
     * that id, or null when none matches.
     */
    fun findWallpaper(id: String?): ThemeWallpaper? = id?.let { wid -> catalog.wallpapers.find { it.id == wid } }
    /**
     * Same rule as findWallpaper, but over the bubble list. Ids such as "breeze", "mint" and "sky"
     * appear in both lists, and each lookup only searches its own list.
     */
    fun findBubble(id: String?): ThemeBubble? = id?.let { bid -> catalog.bubbles.find { it.id == bid } }

    /**
     * Selectable themes: "Default" first, then the user's custom themes,
     * then the catalog presets.
     */
    fun buildOptions(custom: List<ChatThemeDef>): List<ThemeChoice> {
        // Ids are not de-duplicated. A custom theme with the same id as a preset appears twice,
        // while isValidTheme and findMode only ever resolve it to the custom definition.
        return listOf(ThemeChoice("default", "Default", false)) +
                custom.map { ThemeChoice(it.id, it.name, true) } +
                catalog.themes.map { ThemeChoice(it.id, it.name, custom = false) }
    }

    /**
     * Returns true only for "default", an id in custom, or a catalog preset id. resolvePick uses
     * it to skip stale picks.
     */
    fun isValidTheme(themeId: String?, custom: List<ChatThemeDef>): Boolean {
        // A missing id is never valid, so a null settings.defaultId falls back to "default" in
        // resolvePick.
        if (themeId == null) return false
        // "default" is accepted without any lookup, so it stays valid even when custom is empty.
        if (themeId == "default") return true
        // Custom themes are checked before presets, matching the lookup order in findMode.
        if (custom.any { it.id == themeId }) return true
        // Example: "galaxy" is a catalog preset id, so it is valid; an id that matches neither
        // list, such as a deleted custom theme, returns false.
        return catalog.themes.any { it.id == themeId }
    }

    /** Resolved colors for a theme id; null for "default" or an unknown id. */
    fun findMode(themeId: String, isDark: Boolean, custom: List<ChatThemeDef>): ThemeMode? {
         // "default" means the caller applies its own built-in colors, so no ThemeMode is
         // produced.
         if(themeId=="default") return null

            // Every non-default result starts from the catalog defaults for the requested mode.
            // These hold only the theirs and theirsText colors.
            var mode = if (isDark) catalog.defaults.dark else catalog.defaults.light
            // A custom definition is matched before presets, so a custom id that equals a preset
            // id shadows that preset.
            val def = custom.find { it.id == themeId }
            if (def != null) {
                // Custom themes only merge their own light or dark mode onto the defaults. They
                // carry no wallpaper or bubble references to look up here.
                return mode.merge(if (isDark) def.dark else def.light)
            }
            // An id that matches neither a custom theme nor a preset returns null, just like
            // "default".
            val preset = catalog.themes.find { it.id == themeId } ?: return null
            // Preset wallpaper and bubble ids are not checked when the catalog is parsed. A
            // missing one resolves to null here instead of failing.
            val background = findWallpaper(preset.wallpaper)
            // Picks the wallpaper's dark or light variant; null if the wallpaper was not found.
            val backgroundMode = background?.let { if (isDark) it.dark else it.light }
            val bubble = findBubble(preset.bubble)
            // Example: for "galaxy" in dark mode this is the "galaxy" bubble's dark entry, with
            // mine "#5A0FB0", mine2 "#1F63D8" and mineText "#FFFFFF".
            val bubbleMode = bubble?.let { if (isDark) it.dark else it.light }
            // Merge order is fixed: defaults, then wallpaper, then bubble, then the preset's own
            // light or dark colors. Presets without light or dark entries, such as "classic", pass
            // null for the last step.
            return mode
                .merge(backgroundMode)
                .merge(bubbleMode)
                .merge(if (isDark) preset.dark else preset.light)
    }

    /**
     * Resolves a full pick (theme plus optional background and bubble overrides).
     * [resolvePhoto] maps the pick's photo to an image path.
     * Returns null when nothing would be overridden.
     */
    fun resolveModeForPick(
        pick: ThemePick,
        isDark: Boolean,
        custom: List<ChatThemeDef>,
        resolvePhoto: (String) -> String?
    ): ThemeMode? {
        // Starts from the theme's resolved mode. This is null for "default" or an unknown theme
        // id, so each override below first creates an empty ThemeMode to build on.
        var mode: ThemeMode? = findMode(pick.theme, isDark, custom)
        // A null wallpaper leaves the background chosen by the theme untouched. Otherwise the
        // value is "none", "photo" or a catalog wallpaper id.
        pick.wallpaper?.let { ref ->
            when (ref) {
                "none" -> {
                    // "none" calls withBackground with an empty ThemeMode. This replaces the
                    // theme's background with one that has no colors set, and it creates a mode
                    // object even for the "default" theme.
                    mode = (mode ?: ThemeMode()).withBackground(ThemeMode())
                }
                "photo" -> {
                    // No photo on the pick, or a resolvePhoto result of null, skips the override,
                    // and the theme's own background stays.
                    val path = pick.photo?.let(resolvePhoto)
                    // The path is checked before building the mode, so an unresolved photo never
                    // replaces a working background.
                    if (path != null) {
                        // The solid bg is black in dark mode and white in light mode. imageKey keeps
                        // the photo reference as "photo:" plus the pick's photo value. Dimming
                        // applies only in dark mode; light mode always gets 0.
                        mode = (mode ?: ThemeMode()).withBackground(
                            ThemeMode(
                                bg = if (isDark) "#000000" else "#FFFFFF",
                                image = path,
                                imageKey = "photo:" + pick.photo,
                                dim = if (isDark) pick.dim else 0f
                            )
                        )
                    }
                }
                else -> {
                    // Any other value is treated as a wallpaper id. It may differ from the theme's
                    // own wallpaper, for example "sand" over the "ocean" theme.
                    val preset = findWallpaper(ref)
                    // An unknown wallpaper id is ignored, and the theme's background stays.
                    if (preset != null) {
                        // Only the light or dark variant that matches isDark is applied.
                        mode = (mode ?: ThemeMode()).withBackground(if (isDark) preset.dark else preset.light)
                    }
                }
            }
        }
        // findBubble returns null for both a null and an unknown pick.bubble, so this block runs
        // only for a known bubble id.
        findBubble(pick.bubble)?.let {
            // The bubble override goes through withBubbles after the background step. The two
            // overrides are applied separately.
            mode = (mode ?: ThemeMode()).withBubbles(if (isDark) it.dark else it.light)
        }

        // Compares the result with a freshly built ThemeMode(). Example: pick theme "default" with
        // no wallpaper and no bubble keeps mode null, so null is returned; an override that adds
        // no values also yields null.
        return mode?.takeIf { it != ThemeMode() }
    }

    /**
     * Which pick a chat should use: its own pick, then the given theme id,
     * then the pick for all chats, then the settings' default theme.
     */
    fun resolvePick(
        prefs: ThemePrefs,
        threadId: String?,
        serverThemeId: String?,
        settings: ChatThemeSettings
    ): ThemePick {
            // Fallback order: the chat's own pick, then serverThemeId, then the pick for all chats,
            // then settings.defaultId, then "default". Each candidate must pass isValidTheme. A
            // pick naming a custom theme that no longer exists falls through to the next
            // candidate.
            val custom = settings.custom
            // A null threadId skips the chat's own pick. Otherwise the pick is looked up in
            // prefs.chats by thread id.
            val chatTheme = threadId?.let { prefs.chats[it] }
            // The chat's pick is returned whole, overrides included, but only when its theme id is
            // still valid. An invalid theme discards the pick's wallpaper and bubble overrides
            // too.
            chatTheme?.let {
                // The non-local return ends resolvePick with the chat's pick.
                if (isValidTheme(it.theme, custom)) return it
            }
            // Reached only when there is no chat pick or its theme failed validation.
            serverThemeId?.let {
                // The server id becomes a ThemePick built from the theme id alone, so it carries
                // no wallpaper, bubble or photo overrides.
                if (isValidTheme(it, custom)) return ThemePick(it)
            }
            // The all-chats pick is used only when neither the chat pick nor serverThemeId gave a
            // valid theme. Example: the chat pick names a deleted custom theme, serverThemeId is
            // null and all names "ocean", so the all-chats pick is returned.
            prefs.all?.let {
                // Like the chat pick, the all-chats pick is returned with its own overrides.
                if (isValidTheme(it.theme, custom)) return it
            }
            // The last step always returns a pick. settings.defaultId is used only if it is valid;
            // a null, removed or unknown id becomes "default", which isValidTheme always accepts.
            return ThemePick(if (isValidTheme(settings.defaultId, custom)) settings.defaultId else "default")
    }

    /**
     * Builds a new Json instance and parses the embedded catalog text. It is called once, through
     * the lazy catalog property.
     */
    private fun loadCatalog(): ThemeCatalog {
        // A local Json configuration is used, so the parsing options apply only to this catalog.
        val json = Json {
            // Any JSON key that the ThemeCatalog serializer does not declare is skipped instead of
            // making decoding throw.
            ignoreUnknownKeys = true
        }

        // The text holds light and dark defaults, named icon strings, patterns whose items name
        // icons by "i", wallpapers of kind color, gradient (with bg2) or pattern (with pattern and
        // patternColor), bubbles, and themes that refer to a wallpaper id and a bubble id.
        // Malformed JSON or a value that does not fit the model makes decodeFromString throw, and
        // the exception reaches the first reader of catalog.
        return json.decodeFromString(
            ThemeCatalog.serializer(), """
                 {"version":1,"defaults":{"light":{"theirs":"#FFFFFF","theirsText":"#111B21"},"dark":{"theirs":"#202C33","theirsText":"#E9EDEF"}},"icons":{
      "book":"M3 5.5C5 4.5 8.5 4.5 12 6.5c3.5-2 7-2 9-1V19c-2-1-5.5-1-9 1-3.5-2-7-2-9-1zM12 6.5V20",
      "pencil":"M4 20l1-4L16 5l3 3L8 19zM14.5 6.5l3 3",
      "cap":"M2 9l10-5 10 5-10 5zM6 11v5c3 2.5 9 2.5 12 0v-5M22 9v6",
      "bulb":"M9 18h6M10 21h4M12 3a6 6 0 0 0-4 10.5c.8.8 1 1.5 1 2.5h6c0-1 .2-1.7 1-2.5A6 6 0 0 0 12 3z",
      "star":"M12 17.27L18.18 21l-1.64-7.03L22 9.24l-7.19-.61L12 2 9.19 8.63 2 9.24l5.46 4.73L5.82 21z",
      "heart":"M12 21.35l-1.45-1.32C5.4 15.36 2 12.28 2 8.5 2 5.42 4.42 3 7.5 3c1.74 0 3.41.81 4.5 2.09C13.09 3.81 14.76 3 16.5 3 19.58 3 22 5.42 22 8.5c0 3.78-3.4 6.86-8.55 11.54L12 21.35z",
      "note":"M9 18V5l11-2v13M9 18a3 3 0 1 1-6 0 3 3 0 0 1 6 0zM20 16a3 3 0 1 1-6 0 3 3 0 0 1 6 0z",
      "plus":"M12 5v14M5 12h14",
      "tri":"M12 4l8 14H4z",
      "circle":"M12 5a7 7 0 1 0 0 14a7 7 0 1 0 0-14z",
      "squiggle":"M3 12c2-3 4-3 6 0s4 3 6 0 4-3 6 0",
      "plane":"M3 11l18-7-7 18-2-8z",
      "chat":"M4 5h16v11H9l-5 4z",
      "ruler":"M3 17L17 3l4 4L7 21zM7 13l2 2M10 10l2 2M13 7l2 2",
      "calc":"M6 3h12v18H6zM9 7h6M9 12h1M14 12h1M9 16h1M14 16h1",
      "dot":"M12 10.5a1.5 1.5 0 1 0 0 3a1.5 1.5 0 1 0 0-3z",
      "sparkle":"M12 3l1.8 6.2L20 11l-6.2 1.8L12 19l-1.8-6.2L4 11l6.2-1.8z",
      "lines":"M0 15H240M0 45H240M0 75H240M0 105H240M0 135H240M0 165H240M0 195H240M0 225H240",
      "waves":"M0 20q15 -7 30 0t30 0t30 0t30 0t30 0t30 0t30 0t30 0M0 60q15 -7 30 0t30 0t30 0t30 0t30 0t30 0t30 0t30 0M0 100q15 -7 30 0t30 0t30 0t30 0t30 0t30 0t30 0t30 0M0 140q15 -7 30 0t30 0t30 0t30 0t30 0t30 0t30 0t30 0M0 180q15 -7 30 0t30 0t30 0t30 0t30 0t30 0t30 0t30 0M0 220q15 -7 30 0t30 0t30 0t30 0t30 0t30 0t30 0t30 0"},"patterns":{
      "doodle":{"size":260,"stroke":1.3,"fill":false,"items":[{"i":"bulb","x":30.6,"y":20.2,"s":0.98,"r":-3},{"i":"calc","x":84.9,"y":34.4,"s":1.23,"r":10},{"i":"plus","x":166.1,"y":45.3,"s":1.12,"r":-5},{"i":"circle","x":214.6,"y":24.5,"s":1.12,"r":-22},{"i":"ruler","x":26.5,"y":87.3,"s":0.99,"r":-11},{"i":"plane","x":99.2,"y":102.7,"s":0.98,"r":6},{"i":"star","x":166.5,"y":93.9,"s":1.11,"r":-26},{"i":"heart","x":229.3,"y":100.9,"s":1.1,"r":4},{"i":"chat","x":30.4,"y":157.2,"s":1.13,"r":-1},{"i":"tri","x":93.5,"y":155.3,"s":1.0,"r":19},{"i":"pencil","x":155.2,"y":164.6,"s":1.11,"r":26},{"i":"book","x":223.0,"y":161.0,"s":1.13,"r":-26},{"i":"sparkle","x":21.6,"y":225.2,"s":1.18,"r":-21},{"i":"note","x":109.9,"y":225.3,"s":1.24,"r":-26},{"i":"cap","x":170.1,"y":229.6,"s":1.21,"r":-10},{"i":"squiggle","x":222.9,"y":223.2,"s":1.1,"r":21}]},
      "hearts":{"size":220,"stroke":1.2,"fill":true,"items":[{"i":"heart","x":26.4,"y":35.7,"s":0.92,"r":5},{"i":"heart","x":87.3,"y":17.0,"s":0.82,"r":-6},{"i":"heart","x":141.1,"y":39.4,"s":0.86,"r":-7},{"i":"heart","x":197.7,"y":36.9,"s":0.62,"r":4},{"i":"heart","x":24.0,"y":85.2,"s":0.7,"r":-12},{"i":"heart","x":89.0,"y":73.5,"s":0.57,"r":0},{"i":"heart","x":147.6,"y":82.4,"s":0.53,"r":0},{"i":"heart","x":193.7,"y":91.8,"s":0.86,"r":10},{"i":"heart","x":22.1,"y":135.5,"s":0.63,"r":-1},{"i":"heart","x":93.6,"y":129.1,"s":0.54,"r":-11},{"i":"heart","x":141.3,"y":125.7,"s":0.87,"r":-14},{"i":"heart","x":186.8,"y":125.5,"s":0.66,"r":-2},{"i":"heart","x":30.2,"y":188.1,"s":0.51,"r":7},{"i":"heart","x":93.4,"y":196.3,"s":0.82,"r":4},{"i":"heart","x":147.2,"y":199.3,"s":0.89,"r":10},{"i":"heart","x":189.9,"y":190.1,"s":0.5,"r":15}]},
      "stars":{"size":220,"stroke":1.2,"fill":true,"items":[{"i":"star","x":25.1,"y":20.0,"s":0.89,"r":-2},{"i":"dot","x":74.3,"y":23.6,"s":0.43,"r":-30},{"i":"star","x":139.1,"y":28.4,"s":0.87,"r":9},{"i":"dot","x":181.0,"y":36.6,"s":0.71,"r":-21},{"i":"sparkle","x":30.8,"y":93.5,"s":0.7,"r":0},{"i":"star","x":73.4,"y":90.9,"s":0.9,"r":-1},{"i":"sparkle","x":137.0,"y":77.9,"s":0.47,"r":17},{"i":"star","x":188.7,"y":76.8,"s":0.81,"r":-20},{"i":"star","x":27.9,"y":130.4,"s":0.88,"r":-7},{"i":"dot","x":73.9,"y":138.5,"s":0.41,"r":3},{"i":"star","x":132.6,"y":141.0,"s":0.45,"r":24},{"i":"dot","x":186.7,"y":134.3,"s":0.48,"r":19},{"i":"sparkle","x":20.8,"y":193.5,"s":0.65,"r":10},{"i":"star","x":75.8,"y":200.0,"s":0.89,"r":24},{"i":"sparkle","x":130.1,"y":186.2,"s":0.6,"r":21},{"i":"star","x":185.9,"y":192.9,"s":0.58,"r":-29}]},
      "dots":{"size":60,"stroke":1,"fill":true,"items":[{"i":"dot","x":15,"y":15,"s":1,"r":0},{"i":"dot","x":45,"y":45,"s":1,"r":0}]},
      "notebook":{"size":240,"stroke":1,"fill":false,"items":[{"i":"lines","x":12,"y":12,"s":1,"r":0}]},
      "waves":{"size":240,"stroke":1.6,"fill":false,"items":[{"i":"waves","x":12,"y":12,"s":1,"r":0}]},
      "bubbles":{"size":220,"stroke":1.2,"fill":false,"items":[{"i":"circle","x":39.3,"y":34.5,"s":0.93,"r":0},{"i":"circle","x":87.2,"y":38.5,"s":0.9,"r":0},{"i":"circle","x":148.5,"y":24.2,"s":0.7,"r":0},{"i":"circle","x":191.8,"y":23.6,"s":0.93,"r":0},{"i":"circle","x":27.0,"y":86.2,"s":1.22,"r":0},{"i":"circle","x":90.6,"y":73.3,"s":0.85,"r":0},{"i":"circle","x":137.0,"y":74.7,"s":1.21,"r":0},{"i":"circle","x":182.5,"y":93.3,"s":1.15,"r":0},{"i":"circle","x":25.1,"y":148.3,"s":1.15,"r":0},{"i":"circle","x":94.4,"y":126.1,"s":1.03,"r":0},{"i":"circle","x":144.9,"y":128.9,"s":1.24,"r":0},{"i":"circle","x":196.3,"y":133.9,"s":0.99,"r":0},{"i":"circle","x":15.9,"y":199.7,"s":1.15,"r":0},{"i":"circle","x":83.1,"y":203.0,"s":0.89,"r":0},{"i":"circle","x":145.4,"y":185.5,"s":0.73,"r":0},{"i":"circle","x":192.5,"y":198.9,"s":0.79,"r":0}]},
      "music":{"size":240,"stroke":1.3,"fill":false,"items":[{"i":"note","x":38.8,"y":18.4,"s":1.03,"r":4,"f":false},{"i":"sparkle","x":94.3,"y":38.3,"s":0.93,"r":7,"f":true},{"i":"note","x":140.3,"y":20.8,"s":0.93,"r":3,"f":false},{"i":"heart","x":217.3,"y":32.9,"s":1.05,"r":-16,"f":true},{"i":"sparkle","x":21.3,"y":89.3,"s":1.03,"r":10,"f":true},{"i":"note","x":78.4,"y":94.8,"s":0.94,"r":5,"f":false},{"i":"heart","x":157.5,"y":79.6,"s":0.95,"r":-10,"f":true},{"i":"note","x":201.9,"y":77.9,"s":0.74,"r":3,"f":false},{"i":"note","x":31.6,"y":156.9,"s":1.11,"r":3,"f":false},{"i":"heart","x":85.4,"y":162.5,"s":0.97,"r":-13,"f":true},{"i":"note","x":155.1,"y":148.7,"s":0.94,"r":5,"f":false},{"i":"sparkle","x":210.2,"y":143.3,"s":0.94,"r":-9,"f":true},{"i":"heart","x":41.2,"y":220.4,"s":0.79,"r":3,"f":true},{"i":"note","x":80.4,"y":200.0,"s":0.9,"r":-21,"f":false},{"i":"sparkle","x":154.5,"y":208.1,"s":0.8,"r":-6,"f":true},{"i":"note","x":217.5,"y":220.5,"s":0.77,"r":20,"f":false}]}},"wallpapers":[
      {"id":"sand","name":"Sand","kind":"color","light":{"bg":"#F2E8DC"},"dark":{"bg":"#1C1712"}},
      {"id":"mist","name":"Mist","kind":"color","light":{"bg":"#E3EEF5"},"dark":{"bg":"#0F1A21"}},
      {"id":"blush","name":"Blush","kind":"color","light":{"bg":"#F9E1E5"},"dark":{"bg":"#22141A"}},
      {"id":"mint","name":"Mint","kind":"color","light":{"bg":"#DDF3EA"},"dark":{"bg":"#0E1E18"}},
      {"id":"lilac","name":"Lilac","kind":"color","light":{"bg":"#ECE5F9"},"dark":{"bg":"#18132A"}},
      {"id":"lemon","name":"Lemon","kind":"color","light":{"bg":"#FBF5D4"},"dark":{"bg":"#1F1C0C"}},
      {"id":"peach","name":"Peach","kind":"color","light":{"bg":"#FCE3D3"},"dark":{"bg":"#24160F"}},
      {"id":"sky","name":"Sky","kind":"color","light":{"bg":"#D9EEFB"},"dark":{"bg":"#0C1A26"}},
      {"id":"slate","name":"Slate","kind":"color","light":{"bg":"#D6DCE1"},"dark":{"bg":"#161B20"}},
      {"id":"rose","name":"Rose","kind":"color","light":{"bg":"#F4D9DE"},"dark":{"bg":"#2A151B"}},
      {"id":"sage","name":"Sage","kind":"color","light":{"bg":"#DCE6D5"},"dark":{"bg":"#141C12"}},
      {"id":"teal","name":"Teal","kind":"color","light":{"bg":"#CFE9E7"},"dark":{"bg":"#0B1F1E"}},
      {"id":"navy","name":"Navy","kind":"color","light":{"bg":"#C9D3E8"},"dark":{"bg":"#0B1224"}},
      {"id":"white","name":"White","kind":"color","light":{"bg":"#FFFFFF"},"dark":{"bg":"#121212"}},
      {"id":"charcoal","name":"Charcoal","kind":"color","light":{"bg":"#2B2B2B"},"dark":{"bg":"#000000"}},
      {"id":"forest","name":"Forest","kind":"color","light":{"bg":"#1F4D3A"},"dark":{"bg":"#0C1F17"}},
      {"id":"aurora","name":"Aurora","kind":"gradient","light":{"bg":"#A8EDEA","bg2":"#FED6E3"},"dark":{"bg":"#0F2027","bg2":"#203A43"}},
      {"id":"apricot","name":"Apricot","kind":"gradient","light":{"bg":"#FFECD2","bg2":"#FCB69F"},"dark":{"bg":"#2C1A12","bg2":"#4A2418"}},
      {"id":"lagoon","name":"Lagoon","kind":"gradient","light":{"bg":"#E0F7FF","bg2":"#A1C4FD"},"dark":{"bg":"#0B1E3A","bg2":"#123A6B"}},
      {"id":"dream","name":"Dream","kind":"gradient","light":{"bg":"#E0C3FC","bg2":"#8EC5FC"},"dark":{"bg":"#1D1530","bg2":"#232F55"}},
      {"id":"sunrise","name":"Sunrise","kind":"gradient","light":{"bg":"#FFF1C1","bg2":"#FFD3A5"},"dark":{"bg":"#2A2112","bg2":"#3A2A14"}},
      {"id":"candy","name":"Candy","kind":"gradient","light":{"bg":"#FFE1EA","bg2":"#FFC2D4"},"dark":{"bg":"#2A0F1A","bg2":"#45162B"}},
      {"id":"night","name":"Night","kind":"gradient","light":{"bg":"#141E30","bg2":"#243B55"},"dark":{"bg":"#0B111C","bg2":"#1A2B40"}},
      {"id":"meadow","name":"Meadow","kind":"gradient","light":{"bg":"#E4FBC4","bg2":"#A8E6B5"},"dark":{"bg":"#10261A","bg2":"#1C3D29"}},
      {"id":"doodle","name":"Doodles","kind":"pattern","light":{"bg":"#EFE7DE","pattern":"doodle","patternColor":"#4A3B2A24"},"dark":{"bg":"#0B141A","pattern":"doodle","patternColor":"#FFFFFF12"}},
      {"id":"breeze","name":"Breeze","kind":"pattern","light":{"bg":"#D3E5C2","bg2":"#9DC7A9","pattern":"doodle","patternColor":"#2F5D3A22"},"dark":{"bg":"#0E1621","pattern":"doodle","patternColor":"#FFFFFF0E"}},
      {"id":"hearts","name":"Hearts","kind":"pattern","light":{"bg":"#FFF0F4","pattern":"hearts","patternColor":"#FF4F8138"},"dark":{"bg":"#1E0F15","pattern":"hearts","patternColor":"#FF4F812A"}},
      {"id":"stars","name":"Stars","kind":"pattern","light":{"bg":"#1B1446","bg2":"#2B1B5E","pattern":"stars","patternColor":"#FFFFFF40"},"dark":{"bg":"#0D0A24","bg2":"#170F35","pattern":"stars","patternColor":"#FFFFFF30"}},
      {"id":"dots","name":"Dots","kind":"pattern","light":{"bg":"#F5F5F5","pattern":"dots","patternColor":"#0000001F"},"dark":{"bg":"#121212","pattern":"dots","patternColor":"#FFFFFF18"}},
      {"id":"notebook","name":"Notebook","kind":"pattern","light":{"bg":"#FFFDF5","pattern":"notebook","patternColor":"#4A90E255"},"dark":{"bg":"#15171C","pattern":"notebook","patternColor":"#4A90E240"}},
      {"id":"waves","name":"Waves","kind":"pattern","light":{"bg":"#E8F7F5","pattern":"waves","patternColor":"#00897B33"},"dark":{"bg":"#0B1A19","pattern":"waves","patternColor":"#4DB6AC28"}},
      {"id":"bubbles","name":"Bubbles","kind":"pattern","light":{"bg":"#EAF4FF","pattern":"bubbles","patternColor":"#1A73E82E"},"dark":{"bg":"#0C1622","pattern":"bubbles","patternColor":"#8AB4F824"}},
      {"id":"chalk","name":"Chalkboard","kind":"pattern","light":{"bg":"#2F4F3A","pattern":"doodle","patternColor":"#FFFFFF2E"},"dark":{"bg":"#1A2E22","pattern":"doodle","patternColor":"#FFFFFF22"}},
      {"id":"music","name":"Music","kind":"pattern","light":{"bg":"#F3EEFF","pattern":"music","patternColor":"#7C4DFF30"},"dark":{"bg":"#140F22","pattern":"music","patternColor":"#B39DFF26"}}],"bubbles":[
      {"id":"green","name":"Green","light":{"mine":"#D9FDD3","mineText":"#111B21","accent":"#008069"},"dark":{"mine":"#005C4B","mineText":"#E9EDEF","accent":"#00A884"}},
      {"id":"blue","name":"Blue","light":{"mine":"#DCEBFF","mineText":"#0B1B33","accent":"#1A73E8"},"dark":{"mine":"#1E4C8A","mineText":"#E8F0FE","accent":"#8AB4F8"}},
      {"id":"breeze","name":"Breeze","light":{"mine":"#EFFDDE","mineText":"#000000","accent":"#3A8FD6"},"dark":{"mine":"#2B5278","mineText":"#FFFFFF","accent":"#6AB3F3"}},
      {"id":"love","name":"Love","light":{"mine":"#FF5C8A","mine2":"#FF1E56","mineText":"#FFFFFF","accent":"#E91E63"},"dark":{"mine":"#FF4F81","mine2":"#D6004C","mineText":"#FFFFFF","accent":"#FF6F9A"}},
      {"id":"ocean","name":"Ocean","light":{"mine":"#2EC5FF","mine2":"#0078FF","mineText":"#FFFFFF","accent":"#0078FF"},"dark":{"mine":"#1FA2FF","mine2":"#005BEA","mineText":"#FFFFFF","accent":"#5CB8FF"}},
      {"id":"sunset","name":"Sunset","light":{"mine":"#FFB347","mine2":"#FF5E62","mineText":"#FFFFFF","accent":"#F4511E"},"dark":{"mine":"#FF9A3C","mine2":"#E8455A","mineText":"#FFFFFF","accent":"#FF8A65"}},
      {"id":"berry","name":"Berry","light":{"mine":"#B24592","mine2":"#F15F79","mineText":"#FFFFFF","accent":"#B24592"},"dark":{"mine":"#A13C85","mine2":"#D94F67","mineText":"#FFFFFF","accent":"#F48FB1"}},
      {"id":"insta","name":"Glow","light":{"mine":"#8A3AB9","mine2":"#E95950","mineText":"#FFFFFF","accent":"#C13584"},"dark":{"mine":"#7B33A6","mine2":"#D64C44","mineText":"#FFFFFF","accent":"#E1306C"}},
      {"id":"galaxy","name":"Galaxy","light":{"mine":"#6A11CB","mine2":"#2575FC","mineText":"#FFFFFF","accent":"#7C4DFF"},"dark":{"mine":"#5A0FB0","mine2":"#1F63D8","mineText":"#FFFFFF","accent":"#9E7BFF"}},
      {"id":"sky","name":"Sky","light":{"mine":"#00B2FF","mine2":"#006AFF","mineText":"#FFFFFF","accent":"#0084FF"},"dark":{"mine":"#0099E5","mine2":"#005BD6","mineText":"#FFFFFF","accent":"#4DA6FF"}},
      {"id":"neon","name":"Neon","light":{"mine":"#FE2C55","mine2":"#FF6A88","mineText":"#FFFFFF","accent":"#FE2C55"},"dark":{"mine":"#25F4EE","mine2":"#00B8D4","mineText":"#00191C","accent":"#25F4EE"}},
      {"id":"lavender","name":"Lavender","light":{"mine":"#E6DDFF","mineText":"#2A1B5C","accent":"#7C4DFF"},"dark":{"mine":"#5B3FA8","mineText":"#F1ECFF","accent":"#B39DFF"}},
      {"id":"mint","name":"Mint","light":{"mine":"#CFF5E7","mineText":"#0B3B2C","accent":"#00A67E"},"dark":{"mine":"#0F6B53","mineText":"#FFFFFF","accent":"#4DD7B0"}},
      {"id":"lemon","name":"Lemon","light":{"mine":"#FFF4B8","mineText":"#3B3000","accent":"#C79400"},"dark":{"mine":"#8A6D00","mineText":"#FFFFFF","accent":"#FFD54F"}},
      {"id":"coffee","name":"Coffee","light":{"mine":"#E8D3BF","mineText":"#3B2A1E","accent":"#8D5B3A"},"dark":{"mine":"#6B4A33","mineText":"#F6EADF","accent":"#D7A97F"}},
      {"id":"graphite","name":"Graphite","light":{"mine":"#E4E6EB","mineText":"#111111","accent":"#3A3B3C"},"dark":{"mine":"#3A3B3C","mineText":"#E4E6EB","accent":"#B0B3B8"}},
      {"id":"rose","name":"Rose","light":{"mine":"#F7D6D0","mineText":"#4A2520","accent":"#C26D5C"},"dark":{"mine":"#8C4A42","mineText":"#FFFFFF","accent":"#F2A99B"}},
      {"id":"marigold","name":"Marigold","light":{"mine":"#FFD08A","mine2":"#FFA62B","mineText":"#3B2200","accent":"#E07B00"},"dark":{"mine":"#E07B00","mine2":"#B35900","mineText":"#FFFFFF","accent":"#FFB74D"}},
      {"id":"chalk","name":"Chalk","light":{"mine":"#F5F1E6","mineText":"#1E3326","accent":"#2E7D52"},"dark":{"mine":"#2E5B42","mineText":"#F0F5F1","accent":"#8BD3A8"}}],"themes":[
      {"id":"classic","name":"Classic","wallpaper":"doodle","bubble":"green"},
      {"id":"love","name":"Love","wallpaper":"hearts","bubble":"love"},
      {"id":"ocean","name":"Ocean","wallpaper":"bubbles","bubble":"ocean"},
      {"id":"sunset","name":"Sunset","wallpaper":"apricot","bubble":"sunset"},
      {"id":"berry","name":"Berry","wallpaper":"candy","bubble":"berry"},
      {"id":"galaxy","name":"Galaxy","wallpaper":"stars","bubble":"galaxy","light":{"theirs":"#2A2356","theirsText":"#FFFFFF"},"dark":{"theirs":"#221C45","theirsText":"#FFFFFF"}},
      {"id":"glow","name":"Glow","wallpaper":"white","bubble":"insta","light":{"theirs":"#EFEFEF","theirsText":"#000000"},"dark":{"theirs":"#262626","theirsText":"#FFFFFF"}},
      {"id":"sky","name":"Sky","wallpaper":"white","bubble":"sky","light":{"theirs":"#F0F0F0","theirsText":"#050505"},"dark":{"theirs":"#303030","theirsText":"#E4E6EB"}},
      {"id":"neon","name":"Neon","wallpaper":"charcoal","bubble":"neon","light":{"theirs":"#262626","theirsText":"#FFFFFF"},"dark":{"theirs":"#262626","theirsText":"#FFFFFF"}},
      {"id":"breeze","name":"Breeze","wallpaper":"breeze","bubble":"breeze","dark":{"theirs":"#182533","theirsText":"#FFFFFF"}},
      {"id":"notebook","name":"Notebook","wallpaper":"notebook","bubble":"blue"},
      {"id":"chalkboard","name":"Chalkboard","wallpaper":"chalk","bubble":"chalk","light":{"theirs":"#E7F0E9","theirsText":"#1E3326"},"dark":{"theirs":"#24392C","theirsText":"#E7F0E9"}},
      {"id":"lavender","name":"Lavender","wallpaper":"dream","bubble":"lavender"},
      {"id":"mint","name":"Mint","wallpaper":"mint","bubble":"mint"},
      {"id":"lemon","name":"Lemon","wallpaper":"lemon","bubble":"lemon"},
      {"id":"lofi","name":"Lo-fi","wallpaper":"music","bubble":"coffee"},
      {"id":"coffee","name":"Coffee","wallpaper":"sand","bubble":"coffee"},
      {"id":"graphite","name":"Graphite","wallpaper":"slate","bubble":"graphite"},
      {"id":"rose","name":"Rose","wallpaper":"rose","bubble":"rose"},
      {"id":"marigold","name":"Marigold","wallpaper":"sunrise","bubble":"marigold"},
      {"id":"midnight","name":"Midnight","wallpaper":"night","bubble":"blue","light":{"theirs":"#1F2A44","theirsText":"#FFFFFF","mine":"#3D6FD9","mineText":"#FFFFFF"},"dark":{"theirs":"#1A2438","theirsText":"#FFFFFF"}},
      {"id":"forest","name":"Forest","wallpaper":"forest","bubble":"mint","light":{"theirs":"#2A5E48","theirsText":"#FFFFFF"},"dark":{"theirs":"#16352A","theirsText":"#E8F5EE"}},
      {"id":"waves","name":"Waves","wallpaper":"waves","bubble":"mint"}]}
            """.trimIndent()
        )
    }
}
