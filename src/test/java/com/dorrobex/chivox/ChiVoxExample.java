/*
 * Drives the module end to end under Robolectric. readPcm takes the samples out of the WAV file,
 * microphone installs them as the source for every AudioRecord made afterwards, and run calls
 * initEngine and startRecord, waits until the samples are consumed and then calls stopRecord. It
 * then feeds the score that the stopRecord call leaves on the startRecord context into
 * parseResponse, replays the recording and destroys the engine, printing each step. ChiVoxTest
 * reuses microphone and awaitRead.
 */
package com.dorrobex.chivox;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorrobex.chivox.EngineFactory.Config;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

/**
 * Plays the APICloud host's part once, as the README shows: the WAV file named by -Daudio is the
 * microphone, and every jsmethod_ is called in turn with the other -D properties as its arguments.
 */
@RunWith(RobolectricTestRunner.class)
public class ChiVoxExample {
    @Test
    public void run() throws Exception {
        // Sends Robolectric's captured Log output, including capture errors from Recorder, to the
        // console.
        ShadowLog.stream = System.out;
        byte[] pcm = readPcm(System.getProperty("audio"));
        ByteArrayInputStream microphone = microphone(pcm);

        ChiVox chiVox = new ChiVox(new UZWebView(RuntimeEnvironment.getApplication()));
        System.out.println("jsmethod_initEngine");
        // Unset properties fall back to the keys in Config, except provisionPath: its null value
        // makes JSONObject.put leave the name out of the arguments.
        chiVox.jsmethod_initEngine(new UZModuleContext(new JSONObject()
                .put("appKey", System.getProperty("appKey", Config.appKey))
                .put("secretKey", System.getProperty("secretKey", Config.secretKey))
                .put("provisionPath", System.getProperty("provisionPath"))));

        String coreType = System.getProperty("coreType", "sentence");
        // Maps the core type to an index for getRefByType: word 0, sentence 1, paragraph 2, and -1
        // for any other name.
        int refType = Arrays.asList("word", "sentence", "paragraph").indexOf(coreType);
        // As with provisionPath, savePath and attachAudioUrl are left out when their properties
        // are unset.
        UZModuleContext start = new UZModuleContext(new JSONObject()
                .put("coreType", coreType)
                .put("refText", System.getProperty("refText", Config.getInstance().getRefByType(refType)))
                .put("savePath", System.getProperty("savePath"))
                .put("userId", System.getProperty("userId", Config.userId))
                .put("attachAudioUrl", System.getProperty("attachAudioUrl")));
        System.out.println("jsmethod_startRecord");
        chiVox.jsmethod_startRecord(start);
        // Gives the capture thread up to five seconds to drain the input, so stopRecord does not
        // cut the audio short.
        awaitRead(microphone, 5000);
        System.out.println("jsmethod_stopRecord (its reply goes to startRecord's callback)");
        chiVox.jsmethod_stopRecord(new UZModuleContext(new JSONObject()));

        System.out.println("jsmethod_parseResponse");
        // When stopRecord gave no reply, an empty string is parsed instead.
        String responseData = start.replies.isEmpty() ? "" : start.replies.get(0)[0].optString("responseData");
        chiVox.jsmethod_parseResponse(new UZModuleContext(new JSONObject()
                .put("originData", responseData).put("coreType", coreType)));

        System.out.println("EngineFactory.replay(true)");
        // 16 kHz mono 16-bit audio takes 32 bytes per millisecond, so 32000 bytes give 1000 ms.
        int durationMs = pcm.length / 32;
        // Every data source the shadow MediaPlayer gets reports that duration, so playback lasts
        // as long as the recording.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        Config.getInstance().setOnReplayListener(new EngineFactory.OnReplayListener() {
            public void onPrepare(long engine) {
                System.out.println("onPrepare(" + engine + ")");
            }

            public void onCompletion() {
                System.out.println("onCompletion()");
            }

            public void onException(int code, String err) {
                System.out.println("onException(" + code + ", " + err + ")");
            }
        });
        EngineFactory.getInstance().replay(true);
        // The shadow player completes only when the main looper is advanced past its duration, so
        // without this step onCompletion would never print.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(durationMs));

        System.out.println("jsmethod_destroyEngine");
        chiVox.jsmethod_destroyEngine(new UZModuleContext(new JSONObject()));
    }

    /** Makes pcm the microphone's input: ShadowAudioRecord reads it, then 0 bytes a read. */
    static ByteArrayInputStream microphone(byte[] pcm) {
        final ByteArrayInputStream microphone = new ByteArrayInputStream(pcm);
        final ShadowAudioRecord.AudioRecordSource source = new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                // Once it is exhausted the stream returns -1. Clamping that to 0 gives the
                // recorder empty reads, which its loop skips, so it keeps polling until it is
                // stopped.
                return Math.max(0, microphone.read(data, offset, size));
            }
        };
        ShadowAudioRecord.setSourceProvider(record -> source);
        return microphone;
    }

    /** Waits until the microphone's input is all read, or gives up after timeoutMs. */
    static void awaitRead(ByteArrayInputStream microphone, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        // available() reaches 0 once the capture thread has read every byte. The deadline keeps a
        // stalled recorder from hanging the caller.
        while (microphone.available() > 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
        }
    }

    /** The samples of a 16 kHz mono 16-bit WAV file: the body of its data chunk. */
    private static byte[] readPcm(String wav) throws Exception {
        byte[] file = Files.readAllBytes(Paths.get(wav));
        ByteBuffer buffer = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        // Chunks begin after the 12 bytes of RIFF tag, size and WAVE. Each chunk is a 4-byte tag
        // and a 4-byte size, followed by its body.
        int chunk = 12;
        while (!"data".equals(new String(file, chunk, 4, StandardCharsets.US_ASCII))) {
            // Example: a 16-byte fmt chunk at offset 12 moves chunk to 12 + 8 + 16 = 36, which is
            // where data sits in a plain file with a 44-byte header.
            chunk += 8 + buffer.getInt(chunk + 4);
        }
        // The copy stops at the end of the file, so a declared data size larger than the bytes
        // present yields only the bytes that are there.
        return Arrays.copyOfRange(file, chunk + 8, Math.min(file.length, chunk + 8 + buffer.getInt(chunk + 4)));
    }
}
