package com.genexus.android.exoplayer

import android.net.Uri
import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

/** A silent 8 kHz, 8-bit mono PCM WAV file of the given length, which ExoPlayer loads under Robolectric. */
fun wavFile(seconds: Int): Uri {
    val samples = 8000 * seconds
    val wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + samples).put("WAVEfmt ".toByteArray())
        .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8)
        .put("data".toByteArray()).putInt(samples)
    val file = File.createTempFile("clip", ".wav").apply { deleteOnExit() }
    file.writeBytes(wav.array())
    return Uri.fromFile(file)
}

/**
 * Runs the main looper one task at a time, so that a passing state such as playing is seen, while
 * the player's threads work, until the condition holds.
 */
fun idleUntil(condition: () -> Boolean) {
    val looper = shadowOf(Looper.getMainLooper())
    repeat(3000) {
        if (condition()) return
        if (looper.isIdle) {
            Thread.sleep(10)
            ShadowSystemClock.advanceBy(Duration.ofMillis(10))
        } else looper.runOneTask()
    }
    fail("condition not reached")
}
