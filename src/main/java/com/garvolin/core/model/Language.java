/*
 * Describes one language choice, built in one of two ways. The three-argument constructor takes
 * int resource ids plus a locale and sets fromApk, while the no-argument constructor suits
 * reflective loaders such as Gson, which maps the JSON key "name" onto languageName.
 */
package com.garvolin.core.model;

import com.google.gson.annotations.SerializedName;

public class Language {


    private int languageRes;
    private int flagResId;
    @SerializedName("name")
    private String languageName;
    private String locale;
    private String flag;

    /**
     * Package-private; true only after the three-argument constructor or a setter call, and false
     * by default otherwise.
     */
    boolean fromApk;

    /**
     * languageName and flag stay null here; the language is described only by its resource ids and
     * locale.
     */
    public Language(int languageRes, int flagResId, String locale) {
        this.languageRes = languageRes;
        this.flagResId = flagResId;
        this.locale = locale;
        this.fromApk = true;
    }

    /**
     * Leaves both resource ids at 0 and fromApk false, so fields are filled in later by a setter
     * or a deserialiser.
     */
    public Language() {
    }

    public int getLanguageRes() {
        return languageRes;
    }

    public void setLanguageRes(int languageRes) {
        this.languageRes = languageRes;
    }

    public int getFlagResId() {
        return flagResId;
    }

    public void setFlagResId(int flagResId) {
        this.flagResId = flagResId;
    }

    public String getLanguageName() {
        return languageName;
    }

    public void setLanguageName(String languageName) {
        this.languageName = languageName;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public boolean isFromApk() {
        return fromApk;
    }

    public void setFromApk(boolean fromApk) {
        this.fromApk = fromApk;
    }

    @Override
    public String toString() {
        return "Language{" +
                "languageRes=" + languageRes +
                ", languageName='" + languageName + '\'' +
                ", flagResId=" + flagResId +
                ", locale='" + locale + '\'' +
                ", flag='" + flag + '\'' +
                ", fromApk=" + fromApk +
                '}';
    }
}
