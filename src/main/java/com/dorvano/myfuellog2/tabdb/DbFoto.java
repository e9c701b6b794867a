package com.dorvano.myfuellog2.tabdb;

import android.graphics.Bitmap;

/**
 * One row of tabFoto: the photo of a vehicle, kept as a Bitmap (SqlMezzo stores it as a PNG blob).
 * tabId is the vehicle id too, since each vehicle has one photo.
 */
public class DbFoto {

    private String tabId;
    private String idMezzo;
    private Bitmap laFoto;
    private long createdAt;
    private long modifiedAt;

    public String getTabId() {
        return tabId;
    }

    public void setTabId(String tabId) {
        this.tabId = tabId;
    }

    public String getIdMezzo() {
        return idMezzo;
    }

    public void setIdMezzo(String idMezzo) {
        this.idMezzo = idMezzo;
    }

    public Bitmap getLaFoto() {
        return laFoto;
    }

    public void setLaFoto(Bitmap laFoto) {
        this.laFoto = laFoto;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getModifiedAt() {
        return modifiedAt;
    }

    public void setModifiedAt(long modifiedAt) {
        this.modifiedAt = modifiedAt;
    }
}
