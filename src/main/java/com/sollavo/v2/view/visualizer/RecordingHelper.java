/*
 * Captures microphone audio on a background thread into a raw PCM file, writing each chunk of one
 * sampling interval and passing its loudest sample to the attached visualizer; it later builds WAV
 * and MP3 files from PCM data and reloads a file's peaks into the visualizer. The expected order
 * is setPath, initFile, startRecording, stopRecording, and release at the end; initFile(true) lets
 * a later start add to the same file. The output stream and visualizer are shared with the capture
 * thread, which copies each to a local first, so a reference cleared on another thread is never
 * used after its null check.
 */
package com.sollavo.v2.view.visualizer;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.sollavo.core.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Records the microphone as 16-bit mono PCM into "&lt;path&gt;.pcm", reports the peak of every
 * sampling interval to the attached VisualizerView, and makes "&lt;path&gt;.wav" (for playback) and
 * "&lt;path&gt;.mp3" (for upload, with the pure-Java LAME port jump3r) from recorded PCM.
 */
public class RecordingHelper {
    private static final String TAG = "RecordingHelper";
    private static final int SAMPLE_RATE = 44100;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Size of the header writeWav puts before the samples, skipped when reading a WAV's peaks.
     */
    private static final int WAV_HEADER_SIZE = 44;

    /**
     * Set once the recorder has delivered audio since the last startRecording.
     */
    public volatile boolean recordedBytesExists;

    private AudioRecord audioRecord;
    /**
     * Milliseconds per chunk; at 100 ms and 44100 Hz a chunk is 4410 samples (8820 bytes) and
     * gives one visualizer amplitude.
     */
    private int samplingInterval = 100;
    private VisualizerView visualizer;
    private String path;
    private FileOutputStream output;
    private Thread recordThread;
    private volatile boolean recording;

    public RecordingHelper() {
        try {
            // A failed construction leaves audioRecord null, which isInitialized reports as false,
            // so startRecording does nothing.
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    ENCODING, getMinBufferSize());
        } catch (RuntimeException e) {
            Logger.logE(TAG + ": cannot create the audio recorder", e);
        }
    }

    private static int getMinBufferSize() {
        // getMinBufferSize returns a negative error code for unsupported settings; the 4096-byte
        // floor keeps the size positive.
        return Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, ENCODING), 4096);
    }

    public boolean isInitialized() {
        return audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED;
    }

    public void setSamplingInterval(int ms) {
        samplingInterval = ms;
    }

    public void attachVisualizer(VisualizerView visualizerView) {
        visualizer = visualizerView;
    }

    public void detachVisualizer() {
        visualizer = null;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getSamplerate() {
        return SAMPLE_RATE;
    }

    public int getAudioEncoder() {
        return ENCODING;
    }

    /**
     * Opens "&lt;path&gt;.pcm" for the recording; append continues a paused one.
     */
    public void initFile(boolean append) throws FileNotFoundException {
        closeOutput();
        output = new FileOutputStream(path + ".pcm", append);
    }

    public void startRecording() {
        if (!isInitialized() || recording) {
            return;
        }
        recordedBytesExists = false;
        recording = true;
        audioRecord.startRecording();
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                capture();
            }
        }, TAG);
        recordThread.start();
    }

    private void capture() {
        // The buffer is sized when the thread starts, so changing the interval mid-recording takes
        // effect only at the next start; it always holds at least one sample.
        short[] samples = new short[Math.max(SAMPLE_RATE * samplingInterval / 1000, 1)];
        byte[] bytes = new byte[samples.length * 2];
        while (recording) {
            int read = audioRecord.read(samples, 0, samples.length);
            // Negative reads are error codes and zero means nothing arrived; the loop keeps
            // reading until recording is cleared.
            if (read <= 0) {
                continue;
            }
            int peak = 0;
            for (int i = 0; i < read; i++) {
                // Samples are stored low byte first, the order the WAV header declares and
                // showWave reads back.
                bytes[2 * i] = (byte) samples[i];
                bytes[2 * i + 1] = (byte) (samples[i] >> 8);
                peak = Math.max(peak, Math.abs((int) samples[i]));
            }
            try {
                // With no file open the audio still feeds the visualizer but isn't saved.
                FileOutputStream out = output;
                if (out != null) {
                    out.write(bytes, 0, read * 2);
                    recordedBytesExists = true;
                }
            } catch (IOException e) {
                Logger.logE(TAG + ": cannot write the recording", e);
            }
            VisualizerView view = visualizer;
            if (view != null) {
                view.addAmplitude(peak);
            }
        }
    }

    public void stopRecording() {
        if (!recording) {
            return;
        }
        // The loop ends after its current read; join waits for it, so the recorder is stopped and
        // the file closed only after the last chunk is written.
        recording = false;
        try {
            recordThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        audioRecord.stop();
        closeOutput();
    }

    public void release() {
        stopRecording();
        closeOutput();
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }

    private void closeOutput() {
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                Logger.logE(TAG + ": cannot close the recording", e);
            }
            output = null;
        }
    }

    public boolean outputRecordExists() {
        File pcm = new File(path + ".pcm");
        return pcm.exists() && pcm.length() > 0;
    }

    /**
     * Makes "&lt;path&gt;.wav" from the cut PCM file and shows its wave.
     */
    public void getCutWavAudio(String pcmPath) throws IOException {
        writeWav(pcmPath, path + ".wav");
        showWave(path + ".wav", WAV_HEADER_SIZE);
    }

    /**
     * Shows the wave of "&lt;path&gt;&lt;ext&gt;"; a PCM file is first made into "&lt;path&gt;.wav".
     */
    public void generateWaveFromRecorded(String ext) throws IOException {
        if (".wav".equals(ext)) {
            showWave(path + ext, WAV_HEADER_SIZE);
        } else {
            writeWav(path + ext, path + ".wav");
            // The source is raw PCM with no header, so its peaks are read from offset 0 rather
            // than from the WAV just written.
            showWave(path + ext, 0);
        }
    }

    /**
     * Encodes the PCM file as "&lt;path&gt;.mp3" (through a WAV of it, which the encoder reads).
     */
    public void wavToMp3(String pcmPath) throws IOException {
        String wav = path + ".wav";
        writeWav(pcmPath, wav);
        // Encodes the WAV at 64 kbps without console output; a nonzero exit code becomes an
        // IOException.
        int result = new de.sciss.jump3r.Main().run(new String[]{"--silent", "-b", "64", wav, path + ".mp3"});
        if (result != 0) {
            throw new IOException("MP3 encoding failed: " + result);
        }
    }

    private void writeWav(String pcmPath, String wavPath) throws IOException {
        File pcm = new File(pcmPath);
        // The data chunk size; the RIFF size is this plus 36, so one second of audio, 88200 bytes,
        // gives 88236.
        int size = (int) pcm.length();
        try (InputStream in = new FileInputStream(pcm);
             DataOutputStream out = new DataOutputStream(new FileOutputStream(wavPath))) {
            out.writeBytes("RIFF");
            // DataOutputStream writes big-endian, so each number is byte-reversed into the
            // little-endian order WAV fields use.
            out.writeInt(Integer.reverseBytes(36 + size));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1)); // PCM
            out.writeShort(Short.reverseBytes((short) 1)); // mono
            out.writeInt(Integer.reverseBytes(SAMPLE_RATE));
            // Byte rate is the sample rate times 2 bytes per mono 16-bit frame, 88200; the next
            // two fields are that frame size and the bit depth.
            out.writeInt(Integer.reverseBytes(SAMPLE_RATE * 2));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(size));
            byte[] buffer = new byte[8192];
            for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                out.write(buffer, 0, read);
            }
        }
    }

    private void showWave(String file, int skip) throws IOException {
        VisualizerView view = visualizer;
        if (view == null) {
            return;
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                data.write(buffer, 0, read);
            }
        }
        byte[] bytes = data.toByteArray();
        // One amplitude per sampling interval in bytes, matching the live capture chunks, so a
        // reloaded wave has the same density as a recorded one: 8820 bytes at 100 ms.
        int interval = Math.max(SAMPLE_RATE * samplingInterval / 1000, 1) * 2;
        List<Integer> wave = new ArrayList<>();
        for (int start = skip; start + 1 < bytes.length; start += interval) {
            int peak = 0;
            for (int i = start; i + 1 < Math.min(start + interval, bytes.length); i += 2) {
                // Masking the low byte stops its sign from spreading; the shifted high byte cast
                // to short rebuilds the signed sample.
                peak = Math.max(peak, Math.abs((int) (short) ((bytes[i] & 0xff) | (bytes[i + 1] << 8))));
            }
            wave.add(peak);
        }
        view.setAmplitudes(wave);
    }
}
