/*
 * Holds upgrade details parsed from JSON: log text, version, a force flag and a package; missing
 * keys give empty strings or 0.
 */
package com.lanrilin.ebook.bean;

import org.json.JSONObject;

public class UpgradeInfo {

    public String upgradeLog;

    public String version;

    public int force;

    public String pkg;

    public UpgradeInfo(JSONObject object) {
        upgradeLog = object.optString("upgrade_log");
        version = object.optString("version");
        force = object.optInt("force");
        pkg = object.optString("pkg");
    }

}
