/*
 * Exposes speech scoring to script pages as a module. initEngine builds a native engine handle
 * from a key, a secret and a provision path. startRecord turns the script's options into a JSON
 * start request, opens an engine session and streams microphone audio into it; stopRecord and
 * destroyEngine end capture. Engine messages arrive on the native callback field, which stops
 * capture when needed and passes the raw JSON back through the uzContext saved by the latest
 * startRecord. parseResponse separately reshapes such raw JSON into a flatter score object for
 * each core type.
 */
package com.dorrobex.chivox;

import android.util.Log;

import com.chivox.AIEngine;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChiVox extends UZModule {
    public static final String TAG = "ChiVox";
    /**
     * Created lazily by record and reused for every later recording. The stop paths check it for
     * null because stopRecord or destroyEngine can run before any recording has started.
     */
    private Recorder mRecorder = null;
    public static int RECORD_START = 0;
    public static int RECORDING = 1;
    public static int RECORD_END = 2;
    /**
     * recordId is the session id the engine wrote on start. recordingId holds the same id only
     * while capture may still be live; the VAD path clears it so capture is stopped once per
     * session.
     */
    private String recordId = null;
    private String recordFilePath = null;
    private String recordingId = null;
    /**
     * When true, each JSON message is first read as a voice-activity message. A vad_status of 2
     * for the live session stops capture, and messages handled this way are not forwarded to the
     * script.
     */
    private boolean isVadEnable = false;
    /**
     * Native engine handle. It is 0 until initEngine succeeds and again after destroyEngine; stop,
     * destroy and record check it against 0 before calling the engine.
     */
    private long engineId;

    //callback给回调的变量定义
    private String savePath;
    /**
     * Context of the most recent startRecord. Start errors and every engine result are replied
     * through it, so messages that arrive after a later startRecord go to that later caller.
     */
    private UZModuleContext uzContext;

    public ChiVox(UZWebView webView) {
        super(webView);
    }

    /*
    * 初始化coreEngine 函数
    * @appKey AppKey ID
    * @secretKey AppKey 分配的密钥
    * @provisionPath  云端载入证书
    * */

    public void jsmethod_initEngine(UZModuleContext uzContext) {
        String appKey = uzContext.optString("appKey");
        String secretKey = uzContext.optString("secretKey");
        // Only the provision path is resolved through makeRealPath; the key and secret are passed
        // on exactly as the script gave them.
        String provision = uzContext.makeRealPath(uzContext.optString("provisionPath"));
        // createInitParams returns null when any of the three inputs is null. Only a nonzero
        // handle counts as success. An engine made by an earlier call is deleted first.
        jsmethod_destroyEngine(uzContext);
        // mContext is the Android context inherited from the module base class.
        engineId = AIEngine.aiengine_new(ConfigUtil.createInitParams(appKey, secretKey, provision), mContext);
        // The script only receives {status: true|false}; the handle itself is passed to callback
        // but never written into the reply.
        if (engineId != 0L) {
            callback(uzContext, true, engineId);
        } else {
            callback(uzContext, false, 0L);
        }
    }

    /**
     * Success reply for an engine result: responseData is the raw engine JSON string and savePath
     * is the path set by the latest startRecord.
     */
    public void callback(UZModuleContext uzContext, String responseData, String savePath) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("responseData", responseData);
            ret.put("savePath", savePath);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        uzContext.success(ret, false);
    }

    /**
     * Error reply with an empty responseData in every caller here and a separate error object. It
     * is used for a failed start (code -1) and for engine messages carrying a nonzero errId.
     */
    public void callback(UZModuleContext uzContext, String responseData, int errId, String msg) {
        JSONObject ret = new JSONObject();
        JSONObject error = new JSONObject();
        try {
            ret.put("responseData", responseData);
            error.put("errorCode", errId);
            error.put("msg", msg);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        uzContext.error(ret, error, false);
    }

    /**
     * Only status reaches the script; the engineId argument is not put into the reply.
     */
    public void callback(UZModuleContext uzContext, boolean status, long engineId) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        uzContext.success(ret, false);
    }

    /*
* 开始录音函数
* @userId 设置主体编号
* @savePath 保存路径
* @coreType 评测维度
* @rank 分值
* @refText 评测音频文本
*
* */

    public void jsmethod_startRecord(UZModuleContext uzContext) {
        // Saved before record runs so that a start failure inside record is replied to this
        // caller.
        this.uzContext = uzContext;
        StartParamsConfig config = new StartParamsConfig(uzContext);
        String startParams = ConfigUtil.createStartParams(config);
        record(engineId, startParams, config);
        // Set after record returns; this is the value reported as savePath with each later engine
        // result.
        savePath = uzContext.makeRealPath(config.savePath);
    }

    /*
* 停止录音函数
*
* */
    public void jsmethod_stopRecord(UZModuleContext uzContext) {
        if (mRecorder != null) {
            mRecorder.stop();
        }
        // Results for the session still come back through the callback field after the engine is
        // stopped.
        if (engineId != 0L)
            AIEngine.aiengine_stop(engineId);
    }

    /*
* 销毁coreEngine 函数
*
* */
    public void jsmethod_destroyEngine(UZModuleContext uzContext) {
        // Capture stops first so no audio is fed to the deleted handle, and the handle is cleared
        // so no later call reaches it.
        if (engineId != 0L) {
            if (mRecorder != null) {
                mRecorder.stop();
            }
            AIEngine.aiengine_delete(engineId);
            engineId = 0L;
        }
    }

    /*
* 解析评测返回结果函数
* 分别解析单词 句子 段落的结果
*/
    public void jsmethod_parseResponse(UZModuleContext uzContext) {
        // The script-side names word, sentence and paragraph are mapped to engine core types. Any
        // other value passes through unchanged, and parseResponse sends no reply at all for a type
        // it does not know.
        String originData = uzContext.optString("originData");
        String coreType = uzContext.optString("coreType");
        if ("paragraph".equals(coreType)) {
            coreType = "en.pred.exam";
        }
        if ("sentence".equals(coreType)) {
            coreType = "en.sent.score";
        }
        if ("word".equals(coreType)) {
            coreType = "en.word.score";
        }
        parseResponse(originData, coreType, uzContext);
    }

    /**
     * Builds one flattened reply from the engine's result object, chosen by core type. Any
     * exception, such as bad JSON or a missing key, sends a fallback reply instead. A null or
     * empty response sends nothing. Each path replies at most once, because in each branch the
     * success callback is the last step.
     */
    public void parseResponse(String response, String coreType, UZModuleContext uzContext) {
        JSONObject result;
        try {
            result = new JSONObject();
            if (response != null && !"".equals(response)) {
                JSONObject jsonObject = new JSONObject(response);
                // A missing result key throws here, and the catch block then sends the fallback
                // reply.
                JSONObject resultObject = jsonObject.getJSONObject("result");
                if (resultObject != null) {
                    // audioUrl is read from the top level rather than the result object; optString
                    // gives an empty string when it is absent.
                    String audioUrl = jsonObject.optString("audioUrl");
                    if ("en.word.score".equals(coreType)) {
                        result = new JSONObject();
                        // Word scoring flattens the phone arrays of all detail entries into one
                        // list. For example, two entries with 3 and 2 phones give 5 items, each
                        // {item: char, score}.
                        result.put("scoreType", resultObject.get("rank"));
                        result.put("total", resultObject.get("overall"));
                        result.put("pronounce", resultObject.get("pron"));
                        result.put("audioUrl", audioUrl);

                        JSONArray detailArray = resultObject.getJSONArray("details");
                        JSONArray retDetails = new JSONArray();
                        for (int i = 0; i < detailArray.length(); i++) {
                            JSONArray array = detailArray.getJSONObject(i).getJSONArray("phone");
                            for (int j = 0; j < array.length(); j++) {
                                // optJSONObject returns null for an element that is not an object,
                                // so the getString below throws and the fallback reply is sent.
                                JSONObject detailItem = array.optJSONObject(j);
                                JSONObject itemObj = new JSONObject();
                                itemObj.put("item", detailItem.getString("char"));
                                itemObj.put("score", detailItem.getInt("score"));
                                retDetails.put(itemObj);
                            }
                        }
                        result.put("details", retDetails);
                        callback(uzContext, result);
                    }
                    if ("en.sent.score".equals(coreType)) {
                        result = new JSONObject();
                        result.put("scoreType", resultObject.get("rank"));
                        result.put("total", resultObject.get("overall"));

                        // For sentences, pronounce is taken from rhythm.overall and fluency from
                        // fluency.overall. Both must be objects holding an int overall, or the
                        // fallback reply is sent.
                        int rhythm = resultObject.getJSONObject("rhythm").getInt("overall");
                        result.put("pronounce", rhythm);

                        int fluency = resultObject.getJSONObject("fluency").getInt("overall");
                        result.put("fluency", fluency);

                        int integrity = resultObject.getInt("integrity");
                        result.put("integrity", integrity);
                        result.put("audioUrl", audioUrl);

                        JSONArray retDetails = new JSONArray();
                        JSONArray detailArray = resultObject.getJSONArray("details");
                        for (int i = 0; i < detailArray.length(); i++) {
                            JSONObject detailItem = detailArray.getJSONObject(i);
                            JSONObject itemObj = new JSONObject();
                            itemObj.put("item", detailItem.getString("char"));
                            itemObj.put("score", detailItem.getInt("score"));
                            retDetails.put(itemObj);
                        }
                        result.put("details", retDetails);
                        callback(uzContext, result);
                    }
                    if ("en.pred.exam".equals(coreType)) {
                        result = new JSONObject();
                        result.put("scoreType", resultObject.get("rank"));
                        result.put("total", resultObject.get("overall"));
                        result.put("pronounce", resultObject.get("pron"));
                        // Unlike the sentence case, fluency and integrity are plain ints on the
                        // result here, and the detail items take their label from text rather than
                        // char.
                        result.put("fluency", resultObject.getInt("fluency"));
                        result.put("integrity", resultObject.getInt("integrity"));
                        result.put("audioUrl", audioUrl);

                        JSONArray retDetails = new JSONArray();
                        JSONArray detailArray = resultObject.getJSONArray("details");
                        for (int i = 0; i < detailArray.length(); i++) {
                            JSONObject detailItem = detailArray.getJSONObject(i);
                            JSONObject itemObj = new JSONObject();
                            itemObj.put("item", detailItem.getString("text"));
                            itemObj.put("score", detailItem.getInt("score"));
                            retDetails.put(itemObj);
                        }
                        result.put("details", retDetails);
                        callback(uzContext, result);
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The fallback has a scoreType of 100 and zero scores, with no details or audioUrl;
            // anything built in the try block is discarded.
            result = new JSONObject();
            try {
                result.put("scoreType", 100);
                result.put("total", 0);
                result.put("pronounce", 0);
                result.put("fluency", 0);
                result.put("integrity", 0);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            callback(uzContext, result);
        }
    }

    public void callback(UZModuleContext uzContext, JSONObject ret) {
        uzContext.success(ret, false);
    }

    /**
     * Opens one engine session and starts capture. When engine is 0 nothing starts and no reply is
     * sent, although the recorder is still created. A start result of -1 stops capture and the
     * engine and replies an error with code -1.
     */
    public void record(final long engine, String engineStartParams, StartParamsConfig config) {
        if (mRecorder == null) {
            mRecorder = new Recorder();
        }
        byte[] id = new byte[64];
        byte[] userdata = new byte[64];
        if (0L != engine) {
            Log.i(TAG, engineStartParams);
            int rv = AIEngine.aiengine_start(engine, engineStartParams, id, callback, userdata);
            if (-1 == rv) {
                recordStop(engine);
                callback(uzContext, "", rv, "aiengine_start failed");
                return;
            }
            // The id buffer is zero-filled past the written id. Those bytes decode to NUL
            // characters, which trim removes because it strips every character at or below a
            // space.
            recordId = new String(id).trim();
            recordFilePath = config.savePath;
            // Registers the id and path with the shared factory so that replay(true) plays this
            // recording.
            EngineFactory.getInstance().setRecord(recordId, recordFilePath);
            // Each captured chunk of size bytes goes straight to the handle captured as the final
            // engine parameter.
            mRecorder.start(recordFilePath, new Recorder.Callback() {
                public void run(byte[] data, int size) {
                    AIEngine.aiengine_feed(engine, data, size);
                }
            });
            // Marks this session as live for the VAD check in the callback field.
            recordingId = recordId;
        }
    }

    private void recordStop(long engine) {
        // mRecorder is used without a null check. Callers run only after record has created it,
        // since the callback is registered by aiengine_start inside record.
        mRecorder.stop();
        AIEngine.aiengine_stop(engine);
    }

    /**
     * Registered with every aiengine_start. Only JSON messages are handled, and any other type
     * returns 0 untouched. The order is a VAD check, then an error check, then forwarding.
     */
    private AIEngine.aiengine_callback callback = new AIEngine.aiengine_callback() {

        public int run(byte[] id, int type, byte[] data, int size) {
            int ret = 0;
            if (type == AIEngine.AIENGINE_MESSAGE_TYPE_JSON) {
                String sId = new String(id).trim();
                // Only the first size bytes are decoded, using the platform's default charset.
                String message = new String(data, 0, size).trim();
                Log.i("LYH", "message : " + message);
                boolean isVadResponse = false;
                if (isVadEnable) {
                    try {
                        JSONObject vadMessage = new JSONObject(message);
                        // A message without vad_status throws here and is then treated as a
                        // regular result. Status 2 for the live session clears recordingId, so a
                        // later VAD message with the same id does not stop capture again.
                        int vad_status = vadMessage.getInt("vad_status");
                        if (2 == vad_status && sId.equals(recordingId)) {
                            recordingId = null;
                            recordStop(engineId);
                        }
                        isVadResponse = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    // A nonzero errId replies an error carrying the engine's error text and
                    // returns -1 to the engine, so that message is not forwarded. A message that
                    // is not JSON skips this check.
                    int errorId = new JSONObject(message).optInt("errId");
                    String error = new JSONObject(message).optString("error");
                    if (errorId != 0) {
                        callback(uzContext, "", errorId, error);
                        return -1;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (!isVadResponse) {
                    // If capture is still running when a result arrives, it is stopped before the
                    // raw message is forwarded along with savePath.
                    if (mRecorder != null && mRecorder.isRunning()) {
                        recordStop(engineId);
                    }
                    Log.i(TAG, "responseString : " + message);
                    callback(uzContext, message, savePath);
                }
            }
            return ret;
        }
    };
}
