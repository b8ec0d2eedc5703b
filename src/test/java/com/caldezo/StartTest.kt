/*
 * Launches the app, waits until a file name from the downloads list and a torrent name are both on
 * screen, then renders the root node and writes it to a PNG file.
 */
package com.caldezo

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/** The README's start: the splash hands over to the library with the stub account's lists; target/start.png shows it. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest : AppTest() {
    @Test fun startReachesLibrary() {
        launch()
        waitForText("Ocean.Trip.2024.1080p.mkv")
        waitForText("Weekend.Pack")
        File("target/start.png").outputStream().use {
            // PNG is lossless, so the quality argument of 100 has no effect.
            compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }
}
