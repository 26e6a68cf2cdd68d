/*
 * Checks, under Robolectric, that RecordingHelper turns a raw PCM recording at a base path into a
 * WAV whose header and samples match it, and then into an MP3 that starts with a frame sync.
 */
package com.sollavo.v2.view.visualizer

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import kotlin.math.sin
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecordingHelperTest {

    @Test
    fun aRecordingBecomesAPlayableWavAndAnMp3ForTheUpload() {
        val base = File(Files.createTempDirectory("record").toFile(), "rec").path
        // one second of a 440 Hz tone, as the recorder writes it: 16-bit little-endian mono
        val pcm = ByteBuffer.allocate(44100 * 2).order(ByteOrder.LITTLE_ENDIAN)
        // An amplitude of 8000 keeps each sample well inside the 16-bit range, and 44100 samples
        // at 2 bytes each make 88200 bytes.
        for (i in 0 until 44100) pcm.putShort((8000 * sin(i * 2 * Math.PI * 440 / 44100)).toInt().toShort())
        File("$base.pcm").writeBytes(pcm.array())

        val helper = RecordingHelper()
        helper.setPath(base)
        helper.generateWaveFromRecorded(".pcm")
        val wav = File("$base.wav").readBytes()
        assertEquals("RIFF", String(wav, 0, 4))
        val header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        // In the 44-byte canonical WAV header, offset 24 holds the sample rate and offset 40 holds
        // the data chunk size, here 88200 bytes.
        assertEquals(44100, header.getInt(24))
        assertEquals(44100 * 2, header.getInt(40))
        assertArrayEquals(pcm.array(), wav.copyOfRange(44, wav.size))

        helper.wavToMp3("$base.pcm")
        val mp3 = File("$base.mp3").readBytes()
        // an MPEG audio frame starts with 11 set sync bits
        assertTrue(mp3.size > 1000 && mp3[0] == 0xFF.toByte() && (mp3[1].toInt() and 0xE0) == 0xE0)
    }
}
