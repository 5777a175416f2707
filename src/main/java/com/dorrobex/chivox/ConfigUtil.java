/*
 * Builds the two JSON strings the engine takes. The init string holds the credentials, the
 * provision path and a cloud block switched on; the start string comes from a StartParamsConfig.
 * createInitParams returns null when any input is null, and createStartParams returns null when
 * building throws a JSONException.
 */
package com.dorrobex.chivox;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigUtil {
    public static String createInitParams(String appKey, String secretKey, String provision) {
        String string = null;
        // Only null inputs stop this; an empty string still produces init params.
        if (appKey != null && secretKey != null && provision != null) {
            JSONObject initParams = new JSONObject();
            try {
                initParams.put("appKey", appKey);
                initParams.put("secretKey", secretKey);
                initParams.put("provision", provision);
                JSONObject cloudObj = new JSONObject();
                // Cloud mode is always enabled with a fixed server, and no local option is built
                // here.
                cloudObj.put("enable", 1);
                cloudObj.put("server", "ws://cloud.chivox.com:8080");
                initParams.put("cloud", cloudObj);
                string = initParams.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return string;
    }

    public static String createStartParams(StartParamsConfig config){
        JSONObject startParams = new JSONObject();
        try {
            startParams.put("coreProvideType", "cloud");
            JSONObject appObj = new JSONObject();
            // org.json's put with a null value removes the key, so a missing userId or refText is
            // simply left out of the request.
            appObj.put("userId", config.userId);
            startParams.put("app", appObj);

            JSONObject audioObj = new JSONObject();
            audioObj.put("audioType", config.audioType);
            // Channel is fixed at 1, while sample size and rate come from the config defaults or
            // the script.
            audioObj.put("channel", 1);
            audioObj.put("sampleBytes", config.sampleBytes);
            audioObj.put("sampleRate", config.sampleRate);
            startParams.put("audio", audioObj);

            JSONObject requestObj = new JSONObject();
            requestObj.put("coreType", config.coreType);
            requestObj.put("rank", config.rank);
            requestObj.put("attachAudioUrl", config.attachAudioUrl);

            // Paragraph requests get precision 1 and wrap refText as {"lm": text}, for example
            // {"lm": "It was Sunday."}. Word and sentence requests send refText as a plain string.
            if (StartParamsConfig.CORE_TYPE_PARAGRAPH.equals(config.coreType)){
                requestObj.put("precision", 1);
            }
            if (StartParamsConfig.CORE_TYPE_PARAGRAPH.equals(config.coreType)){
                JSONObject refTextObj = new JSONObject();
                refTextObj.put("lm", config.refText);
                requestObj.put("refText", refTextObj);
            } else {
                requestObj.put("refText", config.refText);
            }
            startParams.put("request", requestObj);
            return startParams.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
