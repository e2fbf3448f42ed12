/*
 * Holds a version-check answer: a force-update flag, the latest version, and a semicolon-separated
 * list of supported build codes. isVersionSupported compares the running build against that list.
 * Serializable with all three string fields.
 */
package com.lordevia.wrapper;

import com.sb.sonicboomlibrary.BuildConfig;

import java.io.Serializable;

public class SBVersion implements Serializable {

    String force_update;
    String latest_version;
    String supported_versions;

    public SBVersion(String force_update, String latest_version, String supported_versions) {
        this.force_update = force_update;
        this.latest_version=latest_version;
        this.supported_versions=supported_versions;
    }

    public String getSupported_versions() {
        return supported_versions;
    }

    public void setSupported_versions(String supported_versions) {
        this.supported_versions = supported_versions;
    }

    /**
     * Leaves supported_versions null, so only a force_update of "no" can be checked after this
     * constructor.
     */
    public SBVersion(String force_update, String latest_version) {
        this.force_update = force_update;
        this.latest_version = latest_version;
    }

    /**
     * Returns true whenever force_update equals "no", which is case-sensitive. Otherwise it needs
     * BuildConfig.VERSION_CODE (21561) as an exact entry of the semicolon list: "21560;21561"
     * gives true, "215610" gives false. Null fields throw, such as supported_versions after the
     * two-argument constructor.
     */
    public boolean isVersionSupported(){
        if(force_update.equals("no")){
            return true;
        }else{
            // split drops trailing empty entries and keeps inner ones, so "1;;" yields "1" and "".
            // Entries are not trimmed, so " 1" never matches 1.
            String[] sp = supported_versions.split(";");
            for (int i = 0; i < sp.length; i++) {
                if (sp[i].equals(String.valueOf(BuildConfig.VERSION_CODE))) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getForce_update() {
        return force_update;
    }

    public void setForce_update(String force_update) {
        this.force_update = force_update;
    }

    public String getLatest_version() {
        return latest_version;
    }

    public void setLatest_version(String latest_version) {
        this.latest_version = latest_version;
    }

    /**
     * Every field starts null until the setters run.
     */
    public SBVersion() {

    }
}
