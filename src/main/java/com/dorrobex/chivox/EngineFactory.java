/*
 * Process-wide singleton holding the latest recording's id and file path and a lazily created
 * MediaPlayer. It replays that recording and reports the outcome to the replay listener kept in
 * the nested Config singleton. Every replay outcome calls that listener, so one must be set on
 * Config before replay runs. Config holds mutable settings and listener slots, plus static sample
 * texts that getRefByType picks from. destroyEngine deletes a native handle without keeping track
 * of it.
 */
package com.dorrobex.chivox;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.chivox.AIEngine;

public class EngineFactory {
    private static final String TAG = "EngineFactory";

    /**
     * After this call, replay(true) reports the missing-recording exception with code 10000
     * instead of playing.
     */
    public void clearRecordId() {
        recordId = null;
    }

    private static EngineFactory factory = new EngineFactory();

    private static Config config = Config.getInstance();

    public static EngineFactory getInstance() {
        return factory;
    }

    /**
     * Zero is ignored. The handle is not cleared anywhere here, so the caller still holds the
     * deleted value.
     */
    public void destroyEngine(long engine) {
        if (0L != engine) {
            AIEngine.aiengine_delete(engine);
        }
    }

    private MediaPlayer mPlayer;
    private String recordId;
    private String recordFilePath;

    /**
     * Set by ChiVox.record for each new recording, so replay(true) plays it.
     */
    public void setRecord(String recordId, String recordFilePath) {
        this.recordId = recordId;
        this.recordFilePath = recordFilePath;
    }

    /**
     * reset runs before either branch and drops any current data source, so each replay starts
     * from a fresh setDataSource.
     */
    public void replay(boolean state) {
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
            Log.e(TAG, "****** 01");
        }
        mPlayer.reset();
        // The true branch plays recordFilePath after a blocking prepare. If there is no recordId,
        // or if setDataSource, prepare or start throws, onException is called with code 10000; a
        // finished playback calls onCompletion.
        if (state) {
            try {
                if (!mPlayer.isPlaying()) {
                    if (recordId != null) {
                        mPlayer.setDataSource(recordFilePath);
                        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                config.getOnReplayListener().onCompletion();
                            }
                        });
                        mPlayer.prepare();
                        mPlayer.start();
                    } else {
                        config.getOnReplayListener().onException(10000, "录音内容不存在");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                config.getOnReplayListener().onException(10000, String.valueOf(e));
            }
        } else {
            // The false branch reports onCompletion right away rather than waiting for any
            // playback to finish.
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
            }
            config.getOnReplayListener().onCompletion();
        }
    }


    public interface OnRecordListener {
        void onPrepare(long engine);

        void onCompletion();

        void onException(int code, String err);
    }

    public interface OnReplayListener {
        void onPrepare(long engine);

        void onCompletion();

        void onException(int code, String err);
    }


    public interface Callback {
        void callback(int code, Object... datas);
    }

    /**
     * Singleton with a private constructor. appKey, secretKey, userId and the sample texts are
     * static and shared; the remaining fields live on the one instance.
     */
    public static class Config {
        private static Config config = new Config();

        public static String appKey = "YOUR_APP_KEY";
        public static String secretKey = "YOUR_SECRET_KEY";
        public static String userId = "AIEnglish";

        public static String word = "past";
        public static String sent = "I want to know the past and present of Hong Kong.";
        public static String pred = "It was Sunday. I never get up early on Sundays. I sometimes stay in bed until lunchtime. Last Sunday I got up very late. I looked out of the window. It was dark outside.";

        private String scoreType = "100";
        private String sentRaw = "0";
        private String sentSymbol = "0";
        private String predPrecision = "1";
        private String predWordDetail = "0";
        private String predPhonemeDetails = "0";
        private Callback callback;
        private Context context;

        private OnRecordListener onRecordListener;
        private OnReplayListener onReplayListener;
        /**
         * Boxed, so it stays null until setEngine is called.
         */
        private Long engine;
        private boolean isVadEnable;
        private boolean isOnline;
        private Integer refType;
        private String serialNumber;

        public boolean isOnline() {
            return isOnline;
        }

        public void setOnline(boolean isOnline) {
            this.isOnline = isOnline;
        }

        public boolean isVadEnable() {
            return isVadEnable;
        }

        public void setVadEnable(boolean isVadEnable) {
            this.isVadEnable = isVadEnable;
        }

        public Integer getRefType() {
            return refType;
        }

        public void setRefType(Integer refType) {
            this.refType = refType;
        }


        public Long getEngine() {
            return engine;
        }

        public void setEngine(Long engine) {
            this.engine = engine;
        }

        public String getSerialNumber() {
            return serialNumber;
        }

        public void setSerialNumber(String serialNumber) {
            this.serialNumber = serialNumber;
        }

        public String getScoreType() {
            return scoreType;
        }

        public void setScoreType(String scoreType) {
            this.scoreType = scoreType;
        }

        public String getSentRaw() {
            return sentRaw;
        }

        public void setSentRaw(String sentRaw) {
            this.sentRaw = sentRaw;
        }

        public String getSentSymbol() {
            return sentSymbol;
        }

        public void setSentSymbol(String sentSymbol) {
            this.sentSymbol = sentSymbol;
        }

        public String getPredPrecision() {
            return predPrecision;
        }

        public void setPredPrecision(String predPrecision) {
            this.predPrecision = predPrecision;
        }

        public String getPredWordDetail() {
            return predWordDetail;
        }

        public void setPredWordDetail(String predWordDetail) {
            this.predWordDetail = predWordDetail;
        }

        public String getPredPhonemeDetails() {
            return predPhonemeDetails;
        }

        public void setPredPhonemeDetails(String predPhonemeDetails) {
            this.predPhonemeDetails = predPhonemeDetails;
        }

        public Context getContext() {
            return context;
        }

        public void setContext(Context context) {
            this.context = context;
        }

        public OnRecordListener getOnRecordListener() {
            return onRecordListener;
        }

        public void setOnRecordListener(OnRecordListener onRecordListener) {
            this.onRecordListener = onRecordListener;
        }

        public OnReplayListener getOnReplayListener() {
            return onReplayListener;
        }

        public void setOnReplayListener(OnReplayListener onReplayListener) {
            this.onReplayListener = onReplayListener;
        }

        public Callback getCallback() {
            return callback;
        }

        public void setCallback(Callback callback) {
            this.callback = callback;
        }

        private Config() {
        }

        public static Config getInstance() {
            return config;
        }


        /**
         * Maps 0 to word, 1 to sent and 2 to pred; any other id returns null. For example,
         * getRefByType(1) returns the sample sentence.
         */
        public String getRefByType(int id) {
            String ref = null;
            switch (id) {
                case 0:
                    ref = word;
                    break;
                case 1:
                    ref = sent;
                    break;
                case 2:
                    ref = pred;
                    break;
            }
            return ref;
        }


    }

}
