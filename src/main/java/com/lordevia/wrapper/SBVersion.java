/*
 * Holds three version-policy strings and decides through isVersionSupported whether the hard-coded
 * value 21530 is accepted. Unless force_update is exactly "no", that value must appear in the
 * semicolon-separated supported_versions list.
 */
package com.lordevia.wrapper;

import java.io.Serializable;

public class SBVersion  implements Serializable {
    String force_update;

    String latest_version;
    String supported_versions;

    public String getSupported_versions() {
        return supported_versions;
    }

    public void setSupported_versions(String supported_versions) {
        this.supported_versions = supported_versions;
    }

    public SBVersion(String force_update,  String latest_version, String supported_version  ) {
        this.force_update = force_update;
        this.latest_version = latest_version;
        this.supported_versions = supported_version;

    }

    /**
     * Leaves supported_versions null, so setSupported_versions must be called before
     * isVersionSupported unless force_update is "no".
     */
    public SBVersion(String force_update,  String latest_version  ) {
        this.force_update = force_update;
        this.latest_version = latest_version;

    }

    public boolean isVersionSupported(){


        // The match is exact and case-sensitive: "No" or " no" go on to the list check.
        // force_update must be non-null here.
        if (force_update.equals("no")) {
            return true;
        } else { //check if version is in list of supported versions
            // Parts are not trimmed: "21000;21530" yields a matching second part and true, while
            // "21000; 21530" yields " 21530" and false.
            String[] parts = supported_versions.split(";") ;

            for (int i=0; i<parts.length; i++){
                if (parts[i].equals( String.valueOf(21530)))
                    return true;
            }

            return false;
        }
    }


    public SBVersion() {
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



}
