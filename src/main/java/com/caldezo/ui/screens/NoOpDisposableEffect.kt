/*
 * Disposable effect result whose disposal does nothing, for effects needing no cleanup.
 */
package com.caldezo.ui.screens

import androidx.compose.runtime.DisposableEffectResult

class NoOpDisposableEffect : DisposableEffectResult {
  override fun dispose() = Unit
}
