/*
 * Collects start-request options from a script call into public fields. It starts from defaults
 * (wav, 2-byte samples at 16000 Hz, sentence core type, rank 100, attachAudioUrl 0) and overwrites
 * only the keys the call supplies as non-null. ConfigUtil.createStartParams turns it into JSON,
 * and ChiVox.record stores its savePath.
 */
package com.dorrobex.chivox;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

public class StartParamsConfig {
    public static final String CORE_TYPE_WORD = "en.word.score";
    public static final String CORE_TYPE_SENTENCE = "en.sent.score";
    public static final String CORE_TYPE_PARAGRAPH = "en.pred.exam";
    public String audioType = "wav";
    public int sampleBytes = 2;
    public int sampleRate = 16000;
    public String coreType = CORE_TYPE_SENTENCE;
    public int rank = 100;
    public int attachAudioUrl = 0;
    public long engineId;
    /**
     * userId, savePath and refText stay null when the call omits them.
     */
    public String userId;
    public String savePath;
    public String refText;

    public StartParamsConfig(UZModuleContext uzContext) {
        if (!uzContext.isNull("engineId")){
            engineId = uzContext.optLong("engineId");
        }
        if  (!uzContext.isNull("userId")){
            userId = uzContext.optString("userId");
        }
        if (!uzContext.isNull("savePath")){
            // Resolved through makeRealPath here, so record stores an already resolved path.
            savePath = uzContext.makeRealPath(uzContext.optString("savePath"));
        }
        if (!uzContext.isNull("audioType")){
            audioType = uzContext.optString("audioType");
        }
        if (!uzContext.isNull("sampleBytes")){
            sampleBytes = uzContext.optInt("sampleBytes");
        }
        if (!uzContext.isNull("sampleRate")){
            sampleRate = uzContext.optInt("sampleRate");
        }
        if (!uzContext.isNull("coreType")){
            coreType = uzContext.optString("coreType");
            // Only these three short names are mapped; anything else, including a full type such
            // as en.word.score, is kept as given.
            if("sentence".equals(coreType)){
                coreType = CORE_TYPE_SENTENCE;
            }else if ("word".equals(coreType)){
                coreType = CORE_TYPE_WORD;
            }else if("paragraph".equals(coreType)){
                coreType = CORE_TYPE_PARAGRAPH;
            }
        }
        if (!uzContext.isNull("rank")){
            rank = uzContext.optInt("rank");
        }
        if (!uzContext.isNull("refText")){
            refText = uzContext.optString("refText");
        }
        if (!uzContext.isNull("attachAudioUrl")){
            attachAudioUrl = uzContext.optInt("attachAudioUrl");
        }
    }
}
