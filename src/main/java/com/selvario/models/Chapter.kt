/*
 * Holds a chapter's start time and title, plus the color and width used to draw its mark.
 */
package com.selvario.models

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

data class Chapter(
    val startTime: Long = 0,
    val title: String = "",
    val markColor: Color = Color(0xFF00BCD4),
    val markWidth: Dp = 3.dp
)
