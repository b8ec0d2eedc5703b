/*
 * Compose modifiers for TV focus feedback. tvFocusBorder keeps a remembered focus flag for each
 * element, updates it from focus changes, and draws a primary-colored border only while the
 * element is focused. tvFocusBorderCircle is the same border with a circle shape.
 * requestFocusOnFirstShow only attaches the given FocusRequester, so the caller must request focus
 * itself.
 */
package com.caldezo.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 焦点环效果：被聚焦时显示主色边框
 */
fun Modifier.tvFocusBorder(
    shape: Shape? = null,
    width: Dp = 3.dp
): Modifier = composed {
    // composed gives every element its own flag; when onFocusChanged writes it, recomposition
    // swaps the border's width and color.
    var isFocused by remember { mutableStateOf(false) }
    // The width switches at once between the given width and 0.dp; nothing animates it.
    val animatedWidth = if (isFocused) width else 0.dp
    val animatedColor = if (isFocused) {
        MaterialTheme.colorScheme.primary
    } else {
        Color.Transparent
    }
    // Without a shape argument, the border uses 12.dp rounded corners.
    onFocusChanged { isFocused = it.isFocused }
        .border(
            width = animatedWidth,
            color = animatedColor,
            shape = shape ?: RoundedCornerShape(12.dp)
        )
}

/**
 * 圆形焦点环
 */
fun Modifier.tvFocusBorderCircle(width: Dp = 3.dp): Modifier = tvFocusBorder(shape = CircleShape, width = width)

/**
 * 挂载 focusRequester，由调用方通过它请求焦点。
 */
fun Modifier.requestFocusOnFirstShow(focusRequester: FocusRequester): Modifier =
    this.focusRequester(focusRequester)
