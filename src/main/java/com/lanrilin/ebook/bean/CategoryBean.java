/*
 * Holds one category's name and image URL. It is filled from a JSON object's "category" and "img"
 * keys and carried between Android components as a Parcelable.
 */
package com.lanrilin.ebook.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class CategoryBean implements Parcelable {

    public String name;

    public String imgUrl;

    public CategoryBean() {
    }

    /**
     * Missing keys leave an empty string rather than null, because optString falls back to an
     * empty string.
     */
    public CategoryBean(JSONObject object) {
        name = object.optString("category");
        imgUrl = object.optString("img");
    }

    protected CategoryBean(Parcel in) {
        name = in.readString();
        imgUrl = in.readString();
    }

    public static final Creator<CategoryBean> CREATOR = new Creator<CategoryBean>() {
        @Override
        public CategoryBean createFromParcel(Parcel in) {
            return new CategoryBean(in);
        }

        @Override
        public CategoryBean[] newArray(int size) {
            return new CategoryBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor's read order, or the two fields come
        // back swapped.
        dest.writeString(name);
        dest.writeString(imgUrl);
    }
}
