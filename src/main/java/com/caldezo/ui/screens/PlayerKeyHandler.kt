/*
 * Handles key presses for the player screen as a function from a key event to a consumed flag. It
 * looks only at key-down events, and it handles nothing while the screen is locked or the subtitle
 * sync panel is shown. D-pad and select keys act directly only while the controller is hidden.
 * Otherwise they fall through unconsumed so the visible controls can use them, and they only reset
 * the hide timer. Media keys act whether or not the controller is visible.
 */
package com.caldezo.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.media3.exoplayer.ExoPlayer

// ── Key Event Handler ───────────────────────────────────────────────────────
internal class PlayerKeyHandler(
  private val subController: SubtitleController,
  private val player: ExoPlayer,
  private val isLockedState: MutableState<Boolean>,
  private val isControllerVisibleState: MutableState<Boolean>,
  private val lastInteractionMsState: MutableState<Long>,
  private val pendingSeekAmountState: MutableLongState,
  private val seekTapCountState: MutableIntState,
  private val seekOverlayLabelState: MutableState<String>,
) : (KeyEvent) -> Boolean {
  override fun invoke(event: KeyEvent): Boolean {
    if (event.type == KeyEventType.KeyDown && !isLocked(isLockedState) && !subController.showSync) {
      val key = event.key
      when {
        // D-pad left — seek back 10s
        key == Key.DirectionLeft -> {
          // With the controller visible, this branch does nothing, so the key reaches the timer
          // bump below and the handler returns false.
          if (!isControllerVisible(isControllerVisibleState)) {
            triggerSeek(lastInteractionMsState, pendingSeekAmountState, seekTapCountState, seekOverlayLabelState, -10_000L)
            return true
          }
        }
        // D-pad right — seek forward 10s
        key == Key.DirectionRight -> {
          if (!isControllerVisible(isControllerVisibleState)) {
            triggerSeek(lastInteractionMsState, pendingSeekAmountState, seekTapCountState, seekOverlayLabelState, 10_000L)
            return true
          }
        }
        // D-pad down — wake up the controller if hidden
        key == Key.DirectionDown -> {
          // Down only shows the controller; once it is visible, down presses fall through for
          // navigation.
          if (!isControllerVisible(isControllerVisibleState)) {
            setControllerVisible(isControllerVisibleState, true)
            bumpInteraction(lastInteractionMsState)
            return true
          }
        }
        // Enter / DPAD_CENTER / Space — play/pause, only while the controller is hidden
        key == Key.DirectionCenter || key == Key.Enter || key == Key.Spacebar -> {
          if (!isControllerVisible(isControllerVisibleState)) {
            if (player.isPlaying) player.pause() else player.play()
            // The label is chosen from isPlaying after the toggle, so it shows the new state.
            setSeekOverlayLabel(seekOverlayLabelState, if (player.isPlaying) "❚❚" else "▶")
            bumpInteraction(lastInteractionMsState)
            return true
          }
        }
        // MEDIA_PLAY_PAUSE
        key == Key.MediaPlayPause -> {
          // Unlike the select keys, media play/pause toggles even while the controller is visible,
          // and it sets no overlay label.
          if (player.isPlaying) player.pause() else player.play()
          bumpInteraction(lastInteractionMsState)
          return true
        }
        // MEDIA_PLAY
        key == Key.MediaPlay -> {
          player.play()
          bumpInteraction(lastInteractionMsState)
          return true
        }
        // MEDIA_PAUSE
        key == Key.MediaPause -> {
          player.pause()
          bumpInteraction(lastInteractionMsState)
          return true
        }
        // Fast-forward — always seek
        key == Key.MediaFastForward -> {
          // Seeks use the same accumulating seek state as the double-tap gesture.
          triggerSeek(lastInteractionMsState, pendingSeekAmountState, seekTapCountState, seekOverlayLabelState, 10_000L)
          return true
        }
        // Rewind — always seek
        key == Key.MediaRewind -> {
          triggerSeek(lastInteractionMsState, pendingSeekAmountState, seekTapCountState, seekOverlayLabelState, -10_000L)
          return true
        }
      }

      // Any unhandled key while the controller is visible resets its hide timer
      if (isControllerVisible(isControllerVisibleState)) bumpInteraction(lastInteractionMsState)
    }
    // Returning false lets unconsumed, key-up, locked and sync-panel events pass on to other
    // handlers.
    return false
  }
}
