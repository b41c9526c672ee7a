/*
 * Plain holder filled through its setters; ActApi.handleUpdateApp skips one with an empty url and
 * names the saved file after the package.
 */
package com.linklib.data;

/** An update that the update check found: the package it is for and where its APK is. */
public class UpdateApp {
    private String packageName;
    private String url;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
