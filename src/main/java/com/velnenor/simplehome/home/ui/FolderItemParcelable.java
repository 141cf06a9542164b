package com.velnenor.simplehome.home.ui;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A {@link Parcelable} object containing data about a folder.
 */
public class FolderItemParcelable implements Parcelable {

    /**
     * If this folder item is editable.
     */
    private Boolean mFolderEditable;

    /**
     * The resource id for the string of the folder label.
     */
    private int mFolderLabelId;

    /**
     * The preference key of this folder.
     */
    private String mPrefKey;

    /**
     * The preference key for the app list of this folder.
     */
    private String mAppListPrefKey;

    /**
     * All fields stay null or 0, so getFolderEditable can return null until a setter runs.
     */
    public FolderItemParcelable() {

    }

    /**
     * @param folderEditable If this folder is editable.
     * @param folderLabelId The resource id for the label.
     * @param prefKey The preference key of this folder.
     * @param appListPrefKey The preference key for the app list of this folder.
     */
    public FolderItemParcelable(boolean folderEditable, int folderLabelId, String prefKey,
            String appListPrefKey) {
        // Autoboxed into a Boolean, so it is never null on this path.
        mFolderEditable = folderEditable;
        mFolderLabelId = folderLabelId;
        mPrefKey = prefKey;
        mAppListPrefKey = appListPrefKey;
    }

    //Getters and setters

    public Boolean getFolderEditable() {
        return mFolderEditable;
    }

    public void setFolderEditable(Boolean folderEditable) {
        mFolderEditable = folderEditable;
    }

    public int getFolderLabelId() {
        return mFolderLabelId;
    }

    public void setFolderLabelId(int folderLabelId) {
        mFolderLabelId = folderLabelId;
    }

    public String getPreferenceKey() {
        return mPrefKey;
    }

    public void setPreferenceKey(String prefKey) {
        mPrefKey = prefKey;
    }

    public String getAppListPreferenceKey() {
        return mAppListPrefKey;
    }

    public void setAppListPreferenceKey(String appListPrefKey) {
        mAppListPrefKey = appListPrefKey;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents.
        return 0;
    }

    /**
     * The field order here must match the Parcel constructor exactly. writeValue is used for the
     * Boolean so a null survives the round trip.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeValue(mFolderEditable);
        out.writeInt(mFolderLabelId);
        out.writeString(mPrefKey);
        out.writeString(mAppListPrefKey);
    }

    /**
     * Reads in the same order as writeToParcel. The cast keeps a null Boolean as null.
     */
    private FolderItemParcelable(Parcel in) {
        mFolderEditable = (Boolean)in.readValue(Boolean.class.getClassLoader());
        mFolderLabelId = in.readInt();
        mPrefKey = in.readString();
        mAppListPrefKey = in.readString();
    }

    public static final Parcelable.Creator<FolderItemParcelable> CREATOR =
            new Parcelable.Creator<FolderItemParcelable>() {
            public FolderItemParcelable createFromParcel(Parcel in) {
                return new FolderItemParcelable(in);
            }

            public FolderItemParcelable[] newArray(int size) {
                return new FolderItemParcelable[size];
            }
        };

}
