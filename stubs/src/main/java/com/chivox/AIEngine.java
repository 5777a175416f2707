/*
 * Static state holds ascending handles from aiengine_new and one open request per engine. A second
 * aiengine_start on the same engine replaces the first request, feed appends bytes to it, and stop
 * removes it and calls its callback with the JSON result before returning, on the caller's thread.
 * aiengine_delete drops both the handle and any open request.
 */
package com.chivox;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the cloud speech-scoring SDK's engine, whose native library and server can't be
 * had here. It contacts no server: each request keeps the fed 16-bit mono PCM and, on stop, scores
 * it against refText. The audio is cut into as many equal spans as refText has units (letters of a
 * word, words of a sentence, sentences of a paragraph), and a unit scores rank times the share of
 * its 20 ms frames that are voiced.
 */
public class AIEngine {
    public static final int AIENGINE_MESSAGE_TYPE_JSON = 1;

    /** Root mean square amplitude above which a frame counts as voiced. */
    private static final int SILENCE_THRESHOLD = 500;

    public interface aiengine_callback {
        int run(byte[] id, int type, byte[] data, int size);
    }

    private static class Request {
        String id;
        String coreType;
        String refText;
        int rank;
        int attachAudioUrl;
        int sampleRate;
        aiengine_callback callback;
        final ByteArrayOutputStream audio = new ByteArrayOutputStream();
    }

    private static final AtomicLong lastHandle = new AtomicLong();
    private static final Set<Long> engines = ConcurrentHashMap.newKeySet();
    private static final Map<Long, Request> requests = new ConcurrentHashMap<>();

    public static long aiengine_new(String cfg, Context context) {
        try {
            JSONObject config = new JSONObject(cfg);
            if (config.optString("appKey").isEmpty() || config.optString("secretKey").isEmpty()
                    || config.optString("provision").isEmpty()) {
                return 0;
            }
        } catch (JSONException | NullPointerException e) {
            return 0;
        }
        long engine = lastHandle.incrementAndGet();
        engines.add(engine);
        return engine;
    }

    public static int aiengine_start(long engine, String param, byte[] id, aiengine_callback callback, byte[] usrdata) {
        if (!engines.contains(engine)) {
            return -1;
        }
        Request r = new Request();
        try {
            JSONObject params = new JSONObject(param);
            JSONObject request = params.getJSONObject("request");
            JSONObject lm = request.optJSONObject("refText");
            r.refText = lm != null ? lm.optString("lm") : request.optString("refText");
            r.coreType = request.optString("coreType");
            r.rank = request.optInt("rank", 100);
            r.attachAudioUrl = request.optInt("attachAudioUrl");
            r.sampleRate = params.getJSONObject("audio").optInt("sampleRate", 16000);
        } catch (JSONException | NullPointerException e) {
            return -1;
        }
        r.id = UUID.randomUUID().toString().replace("-", "");
        r.callback = callback;
        byte[] ascii = r.id.getBytes(StandardCharsets.US_ASCII);
        Arrays.fill(id, (byte) 0);
        System.arraycopy(ascii, 0, id, 0, Math.min(ascii.length, id.length));
        requests.put(engine, r);
        return 0;
    }

    public static int aiengine_feed(long engine, byte[] data, int size) {
        Request r = requests.get(engine);
        if (r == null) {
            return -1;
        }
        synchronized (r.audio) {
            r.audio.write(data, 0, size);
        }
        return 0;
    }

    public static int aiengine_stop(long engine) {
        Request r = requests.remove(engine);
        if (r == null) {
            return -1;
        }
        String message;
        try {
            message = score(r).toString();
        } catch (JSONException | IOException e) {
            message = new JSONObject(Map.of("errId", 40004, "error", String.valueOf(e))).toString();
        }
        byte[] data = message.getBytes(StandardCharsets.UTF_8);
        r.callback.run(r.id.getBytes(StandardCharsets.US_ASCII), AIENGINE_MESSAGE_TYPE_JSON, data, data.length);
        return 0;
    }

    public static int aiengine_delete(long engine) {
        requests.remove(engine);
        return engines.remove(engine) ? 0 : -1;
    }

    private static String[] units(String coreType, String refText) {
        switch (coreType) {
            case "en.word.score":
                return refText.replaceAll("\\P{L}", "").split("");
            case "en.sent.score":
                return refText.replaceAll("[^\\p{L}\\p{N}'\\s]", "").trim().split("\\s+");
            case "en.pred.exam":
                return refText.trim().split("(?<=[.!?])\\s+");
            default:
                return null;
        }
    }

    private static JSONObject score(Request r) throws JSONException, IOException {
        byte[] pcm;
        synchronized (r.audio) {
            pcm = r.audio.toByteArray();
        }
        JSONObject message = new JSONObject().put("recordId", r.id);
        String[] units = units(r.coreType, r.refText);
        if (r.refText.trim().isEmpty()) {
            return message.put("errId", 40001).put("error", "refText is empty");
        } else if (pcm.length < 2) {
            return message.put("errId", 40002).put("error", "no audio was fed");
        } else if (units == null) {
            return message.put("errId", 40003).put("error", "unsupported coreType: " + r.coreType);
        }

        int frameBytes = r.sampleRate / 50 * 2;
        int frames = (pcm.length + frameBytes - 1) / frameBytes;
        boolean[] voiced = new boolean[frames];
        int voicedTotal = 0;
        for (int f = 0; f < frames; f++) {
            double sum = 0;
            int count = 0;
            int end = Math.min(pcm.length, (f + 1) * frameBytes);
            for (int b = f * frameBytes; b + 1 < end; b += 2, count++) {
                int sample = (short) ((pcm[b] & 0xff) | (pcm[b + 1] << 8));
                sum += (double) sample * sample;
            }
            voiced[f] = count > 0 && sum / count > (double) SILENCE_THRESHOLD * SILENCE_THRESHOLD;
            voicedTotal += voiced[f] ? 1 : 0;
        }

        int[] scores = new int[units.length];
        double mean = 0;
        int scored = 0;
        for (int i = 0; i < units.length; i++) {
            int from = i * frames / units.length;
            int to = (i + 1) * frames / units.length;
            int voicedInSpan = 0;
            for (int f = from; f < to; f++) {
                voicedInSpan += voiced[f] ? 1 : 0;
            }
            scores[i] = to > from ? Math.round((float) r.rank * voicedInSpan / (to - from)) : 0;
            mean += (double) scores[i] / units.length;
            scored += scores[i] > 0 ? 1 : 0;
        }
        double deviation = 0;
        JSONArray details = new JSONArray();
        for (int i = 0; i < units.length; i++) {
            deviation += Math.abs(scores[i] - mean) / units.length;
            details.put(new JSONObject().put("en.pred.exam".equals(r.coreType) ? "text" : "char", units[i])
                    .put("score", scores[i]));
        }
        int fluency = Math.round((float) r.rank * voicedTotal / frames);

        JSONObject result = new JSONObject()
                .put("rank", r.rank)
                .put("overall", Math.round(mean))
                .put("pron", Math.round(mean))
                .put("integrity", Math.round(100f * scored / units.length))
                // Even unit scores keep the mean; uneven ones lose their mean deviation.
                .put("rhythm", new JSONObject().put("overall", Math.round(Math.max(0, mean - deviation))))
                .put("fluency", "en.sent.score".equals(r.coreType) ? new JSONObject().put("overall", fluency) : fluency)
                .put("details", "en.word.score".equals(r.coreType) ? new JSONArray().put(new JSONObject().put("phone", details)) : details);
        message.put("result", result);
        if (r.attachAudioUrl == 1) {
            File audio = File.createTempFile("aiengine-", ".pcm");
            Files.write(audio.toPath(), pcm);
            message.put("audioUrl", audio.toURI().toString());
        }
        return message;
    }
}
