/*
 * Mutable holder for one Drive file's metadata that can travel between Android components as a
 * Parcelable. Most fields use wrapper or nullable types, so an absent value stays null across a
 * Parcel. size, starred and copied go through writeValue and readValue, and the two timestamps
 * become RFC 3339 strings. properties is written as a count followed by key and value pairs, with
 * -1 standing for a null map. The Parcel constructor, reached through CREATOR, must read in
 * exactly the order writeToParcel writes.
 */
package com.dorvano.myfuellog2.oggetti;

import android.os.Parcel;
import android.os.Parcelable;
import com.google.api.client.util.DateTime;
import java.util.HashMap;
import java.util.Map;

/**
 * A file or folder on Google Drive as the backup code lists and uploads it. copied is null until
 * an upload has been tried.
 */
public class GoogleDriveFileHolder implements Parcelable {
    private String id;
    private String name;
    private String mimeType;
    private Long size;
    private DateTime createdTime;
    private DateTime modifiedTime;
    private Boolean starred;
    private Map<String,String> properties;
    private Boolean copied;
    private boolean synced;

    public GoogleDriveFileHolder() {
    }

    protected GoogleDriveFileHolder(Parcel in) {
        id = in.readString();
        name = in.readString();
        mimeType = in.readString();
        // Read as a boxed Long through readValue, so a null size survives the round trip as null
        // instead of becoming 0.
        size = (Long) in.readValue(Long.class.getClassLoader());
        String tmpCreatedTime = in.readString();
        // A null string marks a missing time; otherwise the RFC 3339 text written by writeToParcel
        // is parsed back into a DateTime.
        createdTime = tmpCreatedTime == null ? null : DateTime.parseRfc3339(tmpCreatedTime);
        String tmpModifiedTime = in.readString();
        modifiedTime = tmpModifiedTime == null ? null : DateTime.parseRfc3339(tmpModifiedTime);
        starred = (Boolean) in.readValue(Boolean.class.getClassLoader());
        // The count comes first. -1 leaves properties null, 0 gives an empty map, and a count of
        // 2, for example, reads two key and value string pairs in turn.
        int sizeProperties = in.readInt();
        if (sizeProperties >= 0) {
            properties = new HashMap<>(sizeProperties);
            for (int i = 0; i < sizeProperties; i++) properties.put(in.readString(), in.readString());
        }
        copied = (Boolean) in.readValue(Boolean.class.getClassLoader());
        // Only the int 1 reads back as true; writeToParcel writes only 1 or 0.
        synced = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(mimeType);
        dest.writeValue(size);
        // Stored as RFC 3339 text, so the reading side rebuilds it with DateTime.parseRfc3339;
        // null is written as a null string.
        dest.writeString(createdTime != null ? createdTime.toStringRfc3339() : null);
        dest.writeString(modifiedTime != null ? modifiedTime.toStringRfc3339() : null);
        dest.writeValue(starred);
        // -1 marks a null map, distinct from 0 for an empty one, so the reader can restore either
        // case.
        if (properties == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(properties.size());
            // Entries are written in the map's iteration order; the reader puts them into a
            // HashMap, so that order is not kept.
            for (Map.Entry<String, String> e : properties.entrySet()) {
                dest.writeString(e.getKey());
                dest.writeString(e.getValue());
            }
        }
        dest.writeValue(copied);
        dest.writeInt(synced ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GoogleDriveFileHolder> CREATOR = new Creator<GoogleDriveFileHolder>() {
        @Override
        public GoogleDriveFileHolder createFromParcel(Parcel in) {
            return new GoogleDriveFileHolder(in);
        }

        @Override
        public GoogleDriveFileHolder[] newArray(int size) {
            return new GoogleDriveFileHolder[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public void setCreatedTime(DateTime createdTime) {
        this.createdTime = createdTime;
    }

    public void setModifiedTime(DateTime modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public void setStarred(Boolean starred) {
        this.starred = starred;
    }

    /**
     * May return null, for example after a parcel carried -1 for the map.
     */
    public Map<String,String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String,String> properties) {
        this.properties = properties;
    }

    /**
     * Returns null while no upload has been tried, so unboxing the result straight to a boolean
     * would throw a NullPointerException.
     */
    public Boolean getCopied() {
        return copied;
    }

    public void setCopied(Boolean copied) {
        this.copied = copied;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }
}
