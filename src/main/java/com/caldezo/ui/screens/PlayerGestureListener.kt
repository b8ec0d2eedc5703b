/*
 * Turns touch gestures on the player view into playback actions through shared Compose state. A
 * double tap on the right or left half queues a 10-second seek forward or back through the shared
 * seek state, and a single tap toggles the controller. Both check the lock flag: a lock blocks
 * seeking and interaction-timer bumps but not the controller toggle.
 */
package com.caldezo.ui.screens

import android.view.GestureDetector
import android.view.MotionEvent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.ui.PlayerView

// ── Double-tap seek gesture detector ────────────────────────────────────────
class PlayerGestureListener(
  private val playerView: PlayerView,
  private val isLockedState: MutableState<Boolean>,
  private val lastInteractionMsState: MutableState<Long>,
  private val pendingSeekAmountState: MutableLongState,
  private val seekTapCountState: MutableIntState,
  private val seekOverlayLabelState: MutableState<String>,
  private val isControllerVisibleState: MutableState<Boolean>,
) : GestureDetector.SimpleOnGestureListener() {
  override fun onDoubleTap(e: MotionEvent): Boolean {
    if (isLocked(isLockedState)) return false
    // Example: on a 1920-wide view, x = 1000 counts as right and x = 960 as left.
    val isRight = e.x > playerView.width / 2
    val delta = if (isRight) 10_000L else -10_000L
    triggerSeek(lastInteractionMsState, pendingSeekAmountState, seekTapCountState, seekOverlayLabelState, delta)
    return true
  }

  override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
    setControllerVisible(isControllerVisibleState, !isControllerVisible(isControllerVisibleState))
    if (!isLocked(isLockedState)) bumpInteraction(lastInteractionMsState)
    return true
  }

  override fun onDown(e: MotionEvent): Boolean = true
}
