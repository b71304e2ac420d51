/*
 * Represents one book with its metadata and chapter list. A book can be parsed from a JSON object,
 * restored from a Parcel, or copied field by field into another instance. Parsing falls back to
 * other keys for author and category, and builds one ChapterBean per entry of "list". Books
 * compare equal by identity alone.
 */
package com.lanrilin.ebook.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EbookBean implements Parcelable {

    public String author;

    public String category;

    public int id;

    public String identity;

    public String cover;

    public int status;

    public String summary;

    public String title;

    public String lastUpdateTime;

    public String latestChapter;

    public String wordCount;

    /**
     * Initialized here so that the Parcel constructor can read chapters straight into it and the
     * JSON constructor can append to it.
     */
    public List<ChapterBean> chapters = new ArrayList<>();

    public EbookBean() {
    }

    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof EbookBean) {
            EbookBean bean = (EbookBean) o;

            return TextUtils.equals(bean.identity, identity);
        }

        return false;

    }

    /**
     * Overwrites every field of the target with this book's values. The target keeps its own list
     * object, but the list is refilled with the same ChapterBean instances, so the two books share
     * chapter objects rather than copies.
     */
    public void copyTo(EbookBean bean) {
        bean.author = author;
        bean.category = category;
        bean.id = id;
        bean.identity = identity;
        bean.cover = cover;
        bean.status = status;
        bean.summary = summary;
        bean.title = title;
        bean.lastUpdateTime = lastUpdateTime;
        bean.latestChapter = latestChapter;
        bean.wordCount = wordCount;

        // A target with a null list gets a fresh one, so that clear and addAll have a list to work
        // on.
        if (bean.chapters == null) {
            bean.chapters = new ArrayList<>();
        }

        bean.chapters.clear();

        // A null source list leaves the target with an empty list.
        if (chapters != null)
            bean.chapters.addAll(chapters);
    }

    protected EbookBean(Parcel in) {
        author = in.readString();
        category = in.readString();
        id = in.readInt();
        identity = in.readString();
        cover = in.readString();
        status = in.readInt();
        summary = in.readString();
        title = in.readString();
        lastUpdateTime = in.readString();
        latestChapter = in.readString();
        wordCount = in.readString();
        // Must stay last to match writeToParcel, which writes the chapter list after all the
        // scalar fields.
        in.readList(chapters, ChapterBean.class.getClassLoader());
    }

    public EbookBean(JSONObject object) {
        author = object.optString("author");
        category = object.optString("category");
        id = object.optInt("id");
        identity = object.optString("identity");
        cover = object.optString("img");
        status = object.optInt("status");
        summary = object.optString("summary");
        title = object.optString("title");


        // An empty or missing "author" falls back to "translator", and an empty "category" falls
        // back to "tag". If both keys are absent, the field ends as an empty string.
        if (TextUtils.isEmpty(author)) {
            author = object.optString("translator");
        }

        if (TextUtils.isEmpty(category)) {
            category = object.optString("tag");
        }

        lastUpdateTime = object.optString("last_update_time");
        latestChapter = object.optString("latest_chapter");
        wordCount = object.optString("word_count");

        // Without a "list" array the book keeps no chapters.
        JSONArray jsonArray = object.optJSONArray("list");

        if (jsonArray != null) {
            int length = jsonArray.length();
            ChapterBean bean;
            JSONObject jb;
            for (int i = 0; i < length; i++) {
                jb = jsonArray.optJSONObject(i);
                bean = new ChapterBean(jb);
                chapters.add(bean);
            }
        }
    }

    public static final Creator<EbookBean> CREATOR = new Creator<EbookBean>() {
        @Override
        public EbookBean createFromParcel(Parcel in) {
            return new EbookBean(in);
        }

        @Override
        public EbookBean[] newArray(int size) {
            return new EbookBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(author);
        dest.writeString(category);
        dest.writeInt(id);
        dest.writeString(identity);
        dest.writeString(cover);
        dest.writeInt(status);
        dest.writeString(summary);
        dest.writeString(title);
        dest.writeString(lastUpdateTime);
        dest.writeString(latestChapter);
        dest.writeString(wordCount);
        dest.writeList(chapters);
    }
}
