/*
 * Parses a home screen payload into a list of albums from "album" and a list of category pairs
 * from "category", two categories per pair. Both lists end up empty, not null, when their arrays
 * are missing.
 */
package com.lanrilin.ebook.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeData {

    public List<EbookAlbum> albums = new ArrayList<>();

    public List<CategoryPair> categories;

    public HomeData(JSONObject object) {

        JSONObject item;

        JSONArray array = object.optJSONArray("album");

        if (array != null) {

            int length = array.length();

            for (int i = 0; i < length; i++) {
                item = array.optJSONObject(i);
                EbookAlbum album = new EbookAlbum(item);
                albums.add(album);
            }
        }

        categories = new ArrayList<>();
        array = object.optJSONArray("category");

        if (array != null) {

            int length = array.length();
            // categories are grouped two per row
            int loopNum = (length + 1) / 2;
            CategoryBean bean;
            CategoryBean bean2;
            CategoryPair pair;

            // Rounding up gives one pair for every two entries: 5 categories make 3 pairs, and
            // pair i takes entries 2i and 2i+1.
            for (int i = 0; i < loopNum; i++) {

                if (i * 2 <= length - 1) {
                    item = array.optJSONObject(i * 2);
                    bean = new CategoryBean(item);
                } else
                    bean = null;

                // With an odd count the last pair has no second entry, so its second slot stays
                // null; for 5 entries, pair 2 holds entry 4 and null.
                if ((i * 2 + 1) <= length - 1) {
                    item = array.optJSONObject(i * 2 + 1);
                    bean2 = new CategoryBean(item);
                } else
                    bean2 = null;

                pair = new CategoryPair();
                pair.first = bean;
                pair.second = bean2;
                categories.add(pair);
            }
        }

    }
}
