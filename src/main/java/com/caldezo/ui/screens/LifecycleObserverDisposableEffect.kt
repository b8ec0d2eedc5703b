/*
 * Removes the given lifecycle observer from the activity's lifecycle when Compose disposes the
 * effect that returned this object.
 */
package com.caldezo.ui.screens

import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver

class LifecycleObserverDisposableEffect(
  private val owner: ComponentActivity,
  private val observer: LifecycleEventObserver
) : DisposableEffectResult {
  override fun dispose() {
    owner.lifecycle.removeObserver(observer)
  }
}
