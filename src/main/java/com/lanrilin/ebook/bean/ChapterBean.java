/*
 * Describes one chapter of a book, built from a JSON object or from a Parcel, and works out where
 * its text is stored on disk from the book and chapter identities. Two chapters count as equal
 * only when both the chapter identity and the book identity match. The cache state is never read
 * from JSON; it is set through its setter and carried in parcels.
 */
package com.lanrilin.ebook.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lanrilin.ebook.config.LogPaths;

import org.json.JSONObject;

public class ChapterBean implements Parcelable {

    public String content;

    public String ebookIdentity;

    public int id;

    public String identity;

    public int free;

    public String title;

    public String filePath;

    //secondary properties not in JSONObject
    private int cacheState;

    public String folder;

    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof ChapterBean) {
            ChapterBean other = (ChapterBean) o;

            if (TextUtils.equals(other.identity, this.identity) && TextUtils.equals(other.ebookIdentity, this.ebookIdentity))
                return true;
        }

        return false;
    }

    /**
     * Hashes only identity, which stays consistent with equals because equal chapters always share
     * the same identity.
     */
    @Override
    public int hashCode() {
        return identity != null ? identity.hashCode() : 0;
    }

    public ChapterBean(JSONObject object) {
        content = object.optString("content");
        ebookIdentity = object.optString("ebook_identity");
        id = object.optInt("id");
        identity = object.optString("identity");
        free = object.optInt("is_free");
        title = object.optString("title");
        // Example: ebookIdentity "b1" and identity "c7" give folder LogPaths.ebookPath + "b1/" and
        // filePath that folder + "c7.txt". A missing key puts an empty segment into the path.
        folder = LogPaths.ebookPath + ebookIdentity + "/";
        filePath = folder + identity + ".txt";
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. This includes the derived
     * folder and filePath and the cache state, so they come back as written rather than being
     * recomputed.
     */
    protected ChapterBean(Parcel in) {
        content = in.readString();
        ebookIdentity = in.readString();
        id = in.readInt();
        identity = in.readString();
        free = in.readInt();
        title = in.readString();
        filePath = in.readString();
        cacheState = in.readInt();
        folder = in.readString();
    }

    public static final Creator<ChapterBean> CREATOR = new Creator<ChapterBean>() {
        @Override
        public ChapterBean createFromParcel(Parcel in) {
            return new ChapterBean(in);
        }

        @Override
        public ChapterBean[] newArray(int size) {
            return new ChapterBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(content);
        dest.writeString(ebookIdentity);
        dest.writeInt(id);
        dest.writeString(identity);
        dest.writeInt(free);
        dest.writeString(title);
        dest.writeString(filePath);
        dest.writeInt(cacheState);
        dest.writeString(folder);
    }

    public int getCacheState() {
        return cacheState;
    }

    public void setCacheState(int cacheState) {
        this.cacheState = cacheState;
    }
}
