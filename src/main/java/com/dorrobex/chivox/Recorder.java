/*
 * Runs one capture at a time. start first stops any capture in progress, opens an AudioRecord at
 * the minimum buffer size and spawns a thread that reads chunks until running turns false. With a
 * path, that thread writes a zeroed 44-byte header, appends every chunk after it, and rewrites the
 * header with the real lengths once the loop ends. stop clears running, stops the AudioRecord,
 * joins the thread and only then releases the recorder, so the file is finished by the time stop
 * returns.
 */
package com.dorrobex.chivox;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Captures the microphone as 16000 Hz mono 16-bit PCM on a thread of its own. Each chunk goes to
 * the callback and, where a path is given, into a WAV file whose header is completed on stop.
 */
public class Recorder {
    private static final String TAG = "Recorder";
    private static final int SAMPLE_RATE = 16000;
    private static final int WAV_HEADER_SIZE = 44;

    public interface Callback {
        void run(byte[] data, int size);
    }

    private AudioRecord audioRecord;
    private Thread thread;
    /**
     * Volatile so that the capture thread sees the false set by stop and leaves its loop.
     */
    private volatile boolean running = false;

    public void start(final String path, final Callback callback) {
        stop();
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // One buffer is reused for every read, so a callback that keeps bytes beyond its own call
        // must copy them first.
        final byte[] buffer = new byte[bufferSize];
        audioRecord = record;
        running = true;
        record.startRecording();
        thread = new Thread(new Runnable() {
            public void run() {
                // With a null path the resource is null, which try-with-resources accepts and
                // skips on close.
                try (RandomAccessFile file = path != null ? new RandomAccessFile(path, "rw") : null) {
                    if (file != null) {
                        // Truncating first means a shorter recording leaves no tail of an older
                        // file at the same path.
                        file.setLength(0);
                        file.write(new byte[WAV_HEADER_SIZE]);
                    }
                    while (running) {
                        int size = record.read(buffer, 0, buffer.length);
                        if (size > 0) {
                            callback.run(buffer, size);
                            if (file != null) {
                                file.write(buffer, 0, size);
                            }
                        }
                    }
                    if (file != null) {
                        writeWavHeader(file);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "recording to " + path + " failed", e);
                }
            }
        }, TAG);
        thread.start();
    }

    /**
     * Ends the capture and waits for its thread, so no chunk is handed on after it returns.
     */
    public void stop() {
        // Returns at once on a second stop, or on a stop before any start, when audioRecord and
        // thread are still null.
        if (!running) {
            return;
        }
        running = false;
        audioRecord.stop();
        try {
            thread.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that callers can still see the interruption.
            Thread.currentThread().interrupt();
        }
        audioRecord.release();
        audioRecord = null;
        thread = null;
    }

    public boolean isRunning() {
        return running;
    }

    private static void writeWavHeader(RandomAccessFile file) throws IOException {
        // Example: one second at 16 kHz gives a 32044-byte file, so dataSize is 32000 and the RIFF
        // size is 36 + 32000 = 32036.
        int dataSize = (int) file.length() - WAV_HEADER_SIZE;
        ByteBuffer header = ByteBuffer.allocate(WAV_HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        // The byte rate is SAMPLE_RATE × 2 = 32000 because each mono sample takes two bytes, and
        // this also gives the block align of 2.
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataSize)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1) // PCM, mono
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
                .putShort((short) 2).putShort((short) 16) // block align, bits per sample
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize);
        // Overwrites the zeroed placeholder at the start, so the samples after it stay where they
        // are.
        file.seek(0);
        file.write(header.array());
    }
}
