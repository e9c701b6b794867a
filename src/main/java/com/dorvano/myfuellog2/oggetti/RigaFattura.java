/*
 * Parcelable row holding an icon string, an amount and a note, so that instances can be flattened
 * into a Parcel and rebuilt on the other side through CREATOR.
 */
package com.dorvano.myfuellog2.oggetti;

import android.os.Parcel;
import android.os.Parcelable;

public class RigaFattura implements Parcelable {
    private String icona;
    private double importo;
    private String note;

    public String getIcona() {
        return icona;
    }

    public void setIcona(String icona) {
        this.icona = icona;
    }

    public double getImporto() {
        return importo;
    }

    public void setImporto(double importo) {
        this.importo = importo;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.icona);
        dest.writeDouble(this.importo);
        dest.writeString(this.note);
    }

    public RigaFattura() {
    }

    protected RigaFattura(Parcel in) {
        this.icona = in.readString();
        this.importo = in.readDouble();
        this.note = in.readString();
    }

    public static final Parcelable.Creator<RigaFattura> CREATOR = new Parcelable.Creator<RigaFattura>() {
        @Override
        public RigaFattura createFromParcel(Parcel source) {
            return new RigaFattura(source);
        }

        @Override
        public RigaFattura[] newArray(int size) {
            return new RigaFattura[size];
        }
    };
}
