/*
 * The getters read the arguments JSONObject directly, so absent names give the org.json opt
 * defaults.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the APICloud host's context of one script call: it holds the call's arguments and
 * hands replies to the script's callback function(ret, err), printing each and keeping them in
 * order in replies as {ret, err}.
 */
public class UZModuleContext {
    private static final String[] HOST_SCHEMES = {"fs", "cache", "widget"};

    private final JSONObject args;
    public final List<JSONObject[]> replies = Collections.synchronizedList(new ArrayList<JSONObject[]>());

    public UZModuleContext(JSONObject args) {
        this.args = args;
    }

    public String optString(String name) {
        return args.optString(name);
    }

    public int optInt(String name) {
        return args.optInt(name);
    }

    public long optLong(String name) {
        return args.optLong(name);
    }

    public boolean isNull(String name) {
        return args.isNull(name);
    }

    /**
     * Maps fs://, cache:// and widget:// paths to files under a folder of that name in the system
     * temp folder; any other path comes back unchanged.
     */
    public String makeRealPath(String path) {
        for (String scheme : HOST_SCHEMES) {
            if (path != null && path.startsWith(scheme + "://")) {
                File file = new File(new File(System.getProperty("java.io.tmpdir"), scheme),
                        path.substring(scheme.length() + 3));
                file.getParentFile().mkdirs();
                return file.getPath();
            }
        }
        return path;
    }

    /**
     * delete is ignored here, whereas in APICloud true removes the script callback after this
     * reply.
     */
    public void success(JSONObject ret, boolean delete) {
        reply(ret, null);
    }

    public void error(JSONObject ret, JSONObject err, boolean delete) {
        reply(ret, err);
    }

    private void reply(JSONObject ret, JSONObject err) {
        System.out.println("callback(ret = " + ret + ", err = " + err + ")");
        replies.add(new JSONObject[]{ret, err});
    }
}
