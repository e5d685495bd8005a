// Stand-in for the update SDK's model: what the update service said of its latest version.
package com.lantevan.pgyersdk.model;

public class CheckSoftModel {
    public final int versionCode;
    public final String versionName;

    public CheckSoftModel(int versionCode, String versionName) {
        this.versionCode = versionCode;
        this.versionName = versionName;
    }
}
