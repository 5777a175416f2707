/*
 * Exercises the script methods of ChiVox under Robolectric, using the AIEngine, UZWebView and
 * UZModuleContext from the stubs folder. Each test builds a UZModuleContext from name–value pairs,
 * calls a jsmethod_ directly and checks the {ret, err} pairs collected in replies. Recording tests
 * install a tone as the microphone and wait for the capture thread to read all of it before
 * stopping, so the engine scores and saves the whole second. The other tests cover parseResponse
 * flattening, replay through the shadow MediaPlayer, StartParamsConfig defaults and ConfigUtil
 * JSON.
 */
package com.dorrobex.chivox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.chivox.AIEngine;
import com.dorrobex.chivox.EngineFactory.Config;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChiVoxTest {
    private ChiVox chiVox;

    @Before
    public void setUp() throws Exception {
        chiVox = new ChiVox(new UZWebView(RuntimeEnvironment.getApplication()));
    }

    /**
     * Takes names and values in alternation. An odd count throws ArrayIndexOutOfBoundsException at
     * the last name, and a null value leaves its name out, as JSONObject.put does, while
     * JSONObject.NULL keeps it as an explicit null.
     */
    private static UZModuleContext call(Object... keysAndValues) throws Exception {
        JSONObject args = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            args.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return new UZModuleContext(args);
    }

    private UZModuleContext initEngine(String appKey) throws Exception {
        UZModuleContext init = call("appKey", appKey, "secretKey", Config.secretKey, "provisionPath", "widget://res/aiengine.provision");
        chiVox.jsmethod_initEngine(init);
        return init;
    }

    /** One second of a 440 Hz tone, 16 kHz mono 16-bit little-endian. */
    private static byte[] tone() {
        // 16000 samples of two bytes each make one second at 16 kHz.
        byte[] pcm = new byte[32000];
        for (int i = 0; i < pcm.length / 2; i++) {
            // An amplitude of 8000 gives an RMS of about 8000 / √2 ≈ 5657, far above the AIEngine
            // threshold of 500, so every 20 ms frame counts as voiced and each unit scores the
            // full rank.
            short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000));
            // The low byte comes first and the high byte follows through an arithmetic shift,
            // which makes the samples little-endian.
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        return pcm;
    }

    /** startRecord, the microphone gives pcm until it is all read, then stopRecord. */
    private UZModuleContext record(byte[] pcm, Object... startArgs) throws Exception {
        ByteArrayInputStream microphone = ChiVoxExample.microphone(pcm);
        UZModuleContext start = call(startArgs);
        chiVox.jsmethod_startRecord(start);
        // Stopping before the input is drained would score and save only part of pcm.
        ChiVoxExample.awaitRead(microphone, 3000);
        chiVox.jsmethod_stopRecord(call());
        return start;
    }

    @Test
    public void initEngineRepliesStatus() throws Exception {
        assertTrue(initEngine(Config.appKey).replies.get(0)[0].getBoolean("status"));
        assertEquals(false, initEngine("").replies.get(0)[0].getBoolean("status"));
    }

    @Test
    public void startAndStopRecordScoreTheFedAudioAndSaveIt() throws Exception {
        initEngine(Config.appKey);
        byte[] pcm = tone();
        UZModuleContext start = record(pcm, "coreType", "sentence", "refText", "I want to know.",
                "savePath", "fs://test/sentence.wav", "userId", Config.userId);
        JSONObject reply = start.replies.get(0)[0];
        // A scored recording is answered through success, so err is null.
        assertNull(start.replies.get(0)[1]);
        JSONObject result = new JSONObject(reply.getString("responseData")).getJSONObject("result");
        assertEquals(4, result.getJSONArray("details").length());
        assertTrue(result.getInt("overall") > 0);
        byte[] wav = Files.readAllBytes(Paths.get(reply.getString("savePath")));
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        // The saved WAV holds exactly the fed samples after its 44-byte header, which is why
        // record waits until all of pcm is read.
        assertArrayEquals(pcm, Arrays.copyOfRange(wav, 44, wav.length));

        // A blank refText makes AIEngine answer with errId 40001. This test expects only some
        // nonzero errorCode, with empty responseData.
        UZModuleContext empty = record(pcm, "coreType", "sentence", "refText", "");
        assertEquals("", empty.replies.get(0)[0].getString("responseData"));
        assertNotEquals(0, empty.replies.get(0)[1].getInt("errorCode"));

        // Reads the private engine handle by reflection and deletes it without ChiVox knowing, so
        // the next aiengine_start returns -1 and the reply carries that value as errorCode.
        Field engineId = ChiVox.class.getDeclaredField("engineId");
        engineId.setAccessible(true);
        AIEngine.aiengine_delete(engineId.getLong(chiVox));
        UZModuleContext refused = call("coreType", "word", "refText", "past");
        chiVox.jsmethod_startRecord(refused);
        assertEquals(-1, refused.replies.get(0)[1].getInt("errorCode"));
    }

    @Test
    public void destroyedEngineRepliesNoMore() throws Exception {
        initEngine(Config.appKey);
        // The microphone is installed but not awaited, so destroyEngine runs while capture is
        // under way; it must still stop the capture and finish the WAV header.
        ChiVoxExample.microphone(tone());
        UZModuleContext start = call("coreType", "word", "refText", "past", "savePath", "cache://destroyed.wav");
        chiVox.jsmethod_startRecord(start);
        chiVox.jsmethod_destroyEngine(call());
        byte[] wav = Files.readAllBytes(Paths.get(start.makeRealPath("cache://destroyed.wav")));
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        UZModuleContext again = call("coreType", "word", "refText", "past");
        chiVox.jsmethod_startRecord(again);
        // After destroyEngine, startRecord sends no reply at all, not even an error.
        assertTrue(again.replies.isEmpty());

        // A second engine, made directly on AIEngine, checks that EngineFactory.destroyEngine
        // deletes the handle: aiengine_start on that handle then returns -1.
        long engine = AIEngine.aiengine_new(ConfigUtil.createInitParams(Config.appKey, Config.secretKey, "aiengine.provision"), null);
        EngineFactory.getInstance().destroyEngine(engine);
        String startParams = ConfigUtil.createStartParams(new StartParamsConfig(call("refText", "past")));
        assertEquals(-1, AIEngine.aiengine_start(engine, startParams, new byte[64], null, new byte[64]));
    }

    private JSONObject parse(String coreType, String result) throws Exception {
        // Wraps the given result in the {"result": …} envelope that parseResponse reads from
        // originData.
        UZModuleContext parse = call("originData", "{\"result\":" + result + "}", "coreType", coreType);
        chiVox.jsmethod_parseResponse(parse);
        return parse.replies.get(0)[0];
    }

    @Test
    public void parseResponseFlattensEachCoreType() throws Exception {
        // Unquoted names and single-quoted strings parse because the org.json tokener is lenient.
        JSONObject word = parse("word", "{rank:100, overall:80, pron:70, details:["
                + "{phone:[{char:'p',score:1},{char:'a',score:2},{char:'s',score:3}]},{phone:[{char:'t',score:4},{char:'s',score:5}]}]}");
        assertEquals(70, word.getInt("pronounce"));
        // The phones of both details are flattened into one list of 3 + 2 = 5, so index 3 is the
        // first phone of the second detail, t.
        assertEquals(5, word.getJSONArray("details").length());
        assertEquals("t", word.getJSONArray("details").getJSONObject(3).getString("item"));

        JSONObject sentence = parse("sentence", "{rank:100, overall:80, pron:1, rhythm:{overall:60}, fluency:{overall:50},"
                + " integrity:90, details:[{char:'I',score:70}]}");
        // For sentence, pronounce comes from rhythm.overall (60) rather than pron (1), and fluency
        // comes from fluency.overall.
        assertEquals(60, sentence.getInt("pronounce"));
        assertEquals(50, sentence.getInt("fluency"));
        assertEquals(90, sentence.getInt("integrity"));

        JSONObject paragraph = parse("paragraph", "{rank:4, overall:3, pron:2, fluency:1, integrity:100,"
                + " details:[{text:'It was Sunday.',score:3}]}");
        // scoreType carries rank, which is 4 here.
        assertEquals(4, paragraph.getInt("scoreType"));
        assertEquals(1, paragraph.getInt("fluency"));
        // Paragraph details are keyed text rather than char, and both end up as item.
        assertEquals("It was Sunday.", paragraph.getJSONArray("details").getJSONObject(0).getString("item"));

        // Data with no result object still gets a reply: scoreType 100, total 0 and null details,
        // with no failure.
        UZModuleContext fallback = call("originData", "{\"errId\":1}", "coreType", "word");
        chiVox.jsmethod_parseResponse(fallback);
        JSONObject zero = fallback.replies.get(0)[0];
        assertEquals(100, zero.getInt("scoreType"));
        assertEquals(0, zero.getInt("total"));
        assertTrue(zero.isNull("details"));
    }

    @Test
    public void replayPlaysTheLastRecording() throws Exception {
        final List<String> heard = new ArrayList<>();
        Config.getInstance().setOnReplayListener(new EngineFactory.OnReplayListener() {
            public void onPrepare(long engine) {
            }

            public void onCompletion() {
                heard.add("completion");
            }

            public void onException(int code, String err) {
                heard.add("exception " + code);
            }
        });
        // Every media source reports 1000 ms, so completion is due after one second of looper
        // time.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        initEngine(Config.appKey);
        record(tone(), "coreType", "word", "refText", "past", "savePath", "cache://replay.wav");
        EngineFactory.getInstance().replay(true);
        // Nothing fires until the main looper is advanced.
        assertTrue(heard.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(Arrays.asList("completion"), heard);

        // After clearRecordId, replay(true) reports exception 10000, and replay(false) adds a
        // completion without the looper being advanced again.
        EngineFactory.getInstance().clearRecordId();
        EngineFactory.getInstance().replay(true);
        EngineFactory.getInstance().replay(false);
        assertEquals(Arrays.asList("completion", "exception 10000", "completion"), heard);
    }

    @Test
    public void startParamsFollowTheCoreType() throws Exception {
        StartParamsConfig paragraph = new StartParamsConfig(call("coreType", "paragraph", "refText", "It was Sunday."));
        JSONObject request = new JSONObject(ConfigUtil.createStartParams(paragraph)).getJSONObject("request");
        // paragraph asks for precision 1 and wraps refText in an object under lm.
        assertEquals(StartParamsConfig.CORE_TYPE_PARAGRAPH, request.getString("coreType"));
        assertEquals(1, request.getInt("precision"));
        assertEquals("It was Sunday.", request.getJSONObject("refText").getString("lm"));

        StartParamsConfig word = new StartParamsConfig(call("coreType", "word", "refText", "past", "rank", 4));
        request = new JSONObject(ConfigUtil.createStartParams(word)).getJSONObject("request");
        // word sends refText as a plain string, passes rank through and sets no precision.
        assertEquals(StartParamsConfig.CORE_TYPE_WORD, request.getString("coreType"));
        assertEquals("past", request.getString("refText"));
        assertEquals(4, request.getInt("rank"));
        assertTrue(request.isNull("precision"));

        assertEquals(StartParamsConfig.CORE_TYPE_SENTENCE, new StartParamsConfig(call("coreType", "sentence")).coreType);
        // A name outside the three short forms is kept as given.
        assertEquals("en.word.score", new StartParamsConfig(call("coreType", "en.word.score")).coreType);
        // A userId of JSONObject.NULL counts as null. Without a coreType the defaults are
        // sentence, a sample rate of 16000 and a rank of 100.
        StartParamsConfig defaults = new StartParamsConfig(call("userId", JSONObject.NULL));
        assertEquals(StartParamsConfig.CORE_TYPE_SENTENCE, defaults.coreType);
        assertEquals(16000, defaults.sampleRate);
        assertEquals(100, defaults.rank);
        assertNull(defaults.userId);

        // A null appKey yields no init parameters at all.
        assertNull(ConfigUtil.createInitParams(null, Config.secretKey, "aiengine.provision"));
    }

    @Test
    public void refByTypeGivesTheSampleTexts() {
        Config config = Config.getInstance();
        assertEquals(Config.word, config.getRefByType(0));
        assertEquals(Config.sent, config.getRefByType(1));
        assertEquals(Config.pred, config.getRefByType(2));
        assertNull(config.getRefByType(3));
    }
}
