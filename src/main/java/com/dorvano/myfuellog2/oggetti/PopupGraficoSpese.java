package com.dorvano.myfuellog2.oggetti;

import android.widget.PopupWindow;

/**
 * A popup opened on an expense chart, with its id, position and whether it is locked in place.
 */
public class PopupGraficoSpese {
    private PopupWindow ilPopup;
    private int numId;
    private int posX;
    private int posY;
    private boolean locked;

    public PopupWindow getIlPopup() {
        return ilPopup;
    }

    public void setIlPopup(PopupWindow ilPopup) {
        this.ilPopup = ilPopup;
    }

    public void setNumId(int numId) {
        this.numId = numId;
    }

    public int getPosX() {
        return posX;
    }

    public void setPosX(int posX) {
        this.posX = posX;
    }

    public int getPosY() {
        return posY;
    }

    public void setPosY(int posY) {
        this.posY = posY;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
