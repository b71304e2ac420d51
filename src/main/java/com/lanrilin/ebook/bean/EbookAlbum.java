/*
 * Groups a list of books under one type label, parsed from a JSON object or restored from a
 * Parcel.
 */
package com.lanrilin.ebook.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EbookAlbum implements Parcelable {

    public String type;
    public List<EbookBean> books;

    public EbookAlbum() {
    }

    /**
     * Builds one EbookBean per entry of "list", and no books when "list" is missing; "type" becomes
     * an empty string when missing.
     */
    public EbookAlbum(JSONObject object) {
        type = object.optString("type");
        books = new ArrayList<>();
        JSONArray jsonArray = object.optJSONArray("list");
        int length = jsonArray == null ? 0 : jsonArray.length();

        EbookBean eb;
        JSONObject jb;
        for (int i = 0; i < length; i++) {
            // Each entry is read as an object and turned into an EbookBean, which also parses that
            // entry's own chapter list.
            jb = jsonArray.optJSONObject(i);
            eb = new EbookBean(jb);
            books.add(eb);
        }
    }


    protected EbookAlbum(Parcel in) {
        type = in.readString();
        // The list is created before readList because readList adds into an existing list rather
        // than returning a new one.
        books = new ArrayList<>();
        in.readList(books, EbookAlbum.class.getClassLoader());
    }

    public static final Creator<EbookAlbum> CREATOR = new Creator<EbookAlbum>() {
        @Override
        public EbookAlbum createFromParcel(Parcel in) {
            return new EbookAlbum(in);
        }

        @Override
        public EbookAlbum[] newArray(int size) {
            return new EbookAlbum[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        // writeList writes each book as a Parcelable, so the reading side needs a class loader
        // that can find EbookBean.
        dest.writeList(books);
    }

}
