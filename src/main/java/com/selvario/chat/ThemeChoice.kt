package com.selvario.chat

/** One selectable chat theme; [custom] marks a user-made one. */
data class ThemeChoice(val id: String, val name: String, val custom: Boolean)
