/*
 * Feeds a RecyclerView from one mixed list of ebook albums, category pairs and marker strings.
 * getItemViewType maps each entry to a view type, onCreateViewHolder inflates the matching holder,
 * and onBindViewHolder fills it. Albums switch between a layout with summaries and one without, by
 * whether their list position is even or odd. Holders tag each clickable view with its bean under
 * R.id.tag_data and register the adapter as listener, so onClick reads the tag back and opens the
 * album, detail or category screen with that bean as an intent extra. Covers load through Glide
 * with a width check that swaps very wide images for a placeholder, and the two ad rows each
 * request a banner once per holder.
 */
package com.lanrilin.ebook.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.cocoreader.ebook.R;
import com.lanrilin.ebook.activity.EbookAlbumActivity;
import com.lanrilin.ebook.activity.EbookCategoryActivity;
import com.lanrilin.ebook.activity.EbookDetailActivity;
import com.lanrilin.ebook.bean.CategoryBean;
import com.lanrilin.ebook.bean.CategoryPair;
import com.lanrilin.ebook.bean.EbookAlbum;
import com.lanrilin.ebook.bean.EbookBean;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter is the single click listener handed to every holder, so all row clicks route through
 * onClick below instead of through per-row listener objects.
 */
public class EbookListAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    /**
     * The adapter's own copy of the entries; setItems fills it, so later changes to the caller's
     * list do not reach the adapter until setItems runs again.
     */
    private List<Object> items = new ArrayList<>();

    /**
     * Serves as Glide's context in every bind, as the context for analytics events, and as the
     * launcher for the screens opened in onClick.
     */
    Activity activity;

    /**
     * Row for view type 0, inflated from album_vertical_item: a title, a more link and four book
     * slots, each with cover, title, author and summary. The views are looked up once here and
     * reused on every bind of a recycled holder.
     */
    public static class AlbumVerticalHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        public final TextView moreView;
        LinearLayout item1Layout;
        LinearLayout item2Layout;
        LinearLayout item3Layout;
        LinearLayout item4Layout;
        ImageView item1Image;
        ImageView item2Image;
        ImageView item3Image;
        ImageView item4Image;
        TextView  item1Title;
        TextView  item2Title;
        TextView  item3Title;
        TextView  item4Title;
        TextView  item1Author;
        TextView  item2Author;
        TextView  item3Author;
        TextView  item4Author;
        TextView  item1Description;
        TextView  item2Description;
        TextView  item3Description;
        TextView  item4Description;
        public AlbumVerticalHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.title_tv);
            moreView  = (TextView) view.findViewById(R.id.more_tv);
            item1Layout = (LinearLayout) view.findViewById(R.id.ebook_item1);
            item2Layout = (LinearLayout) view.findViewById(R.id.ebook_item2);
            item3Layout = (LinearLayout) view.findViewById(R.id.ebook_item3);
            item4Layout = (LinearLayout) view.findViewById(R.id.ebook_item4);
            item1Image = (ImageView) view.findViewById(R.id.ebook1_iv);
            item2Image = (ImageView) view.findViewById(R.id.ebook2_iv);
            item3Image = (ImageView) view.findViewById(R.id.ebook3_iv);
            item4Image = (ImageView) view.findViewById(R.id.ebook4_iv);
            item1Title = (TextView) view.findViewById(R.id.ebook1_title_tv);
            item2Title = (TextView) view.findViewById(R.id.ebook2_title_tv);
            item3Title = (TextView) view.findViewById(R.id.ebook3_title_tv);
            item4Title = (TextView) view.findViewById(R.id.ebook4_title_tv);
            item1Author = (TextView) view.findViewById(R.id.ebook1_author_tv);
            item2Author = (TextView) view.findViewById(R.id.ebook2_author_tv);
            item3Author = (TextView) view.findViewById(R.id.ebook3_author_tv);
            item4Author = (TextView) view.findViewById(R.id.ebook4_author_tv);
            item1Description = (TextView) view.findViewById(R.id.ebook1_des_tv);
            item2Description = (TextView) view.findViewById(R.id.ebook2_des_tv);
            item3Description = (TextView) view.findViewById(R.id.ebook3_des_tv);
            item4Description = (TextView) view.findViewById(R.id.ebook4_des_tv);
        }

        /**
         * Fills the header and at most the first four books; books past the fourth are not shown.
         * Slots beyond the book count are set to GONE, and a null books list counts as size zero,
         * so every slot hides. For example, an album of 2 books shows slots 1 and 2 and hides
         * slots 3 and 4.
         */
        public void bindAlbum(Context context, EbookAlbum album, View.OnClickListener listener) {
            titleView.setText(album.type);
            // The album itself rides on the more view, so onClick can hand it to the album screen
            // without knowing the row's position.
            moreView.setTag(R.id.tag_data, album);
            moreView.setOnClickListener(listener);
            int size = 0;
            if (album.books != null) {
                size = album.books.size();
            }
            if (size > 0) {
                final EbookBean ebookBean = album.books.get(0);
                // Setting VISIBLE on each bind undoes a GONE left by an earlier, shorter album
                // bound to this recycled holder.
                item1Layout.setVisibility(View.VISIBLE);
                // Clearing the image before the load means a recycled holder does not show the
                // previous album's cover while the new one loads. A target bound to the view makes
                // Glide cancel the load an earlier binding started there, so a late cover cannot
                // land in the slot. The same reset and target are repeated in every slot below.
                item1Image.setImageBitmap(null);
                // Loaded as a bitmap so onResourceReady can check the decoded size before showing
                // it; both outcomes are overridden, so the slot ends with either the cover or the
                // empty_default drawable.
                Glide.with(context).load(ebookBean.cover).asBitmap().into(new BitmapImageViewTarget(item1Image){

                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                        int bWidth = bitmap.getWidth();
                        int bHeight = bitmap.getHeight();
                        // The limit is strict: a 600x180 cover gives 600 > 540 and shows the
                        // placeholder, while a 540x180 cover gives 540 > 540, false, and shows the
                        // bitmap.
                        if(bWidth > 3*bHeight){ //实际宽度比高度大的多，则图片显示空
                            item1Image.setImageResource(R.drawable.empty_default);
                        }else {
                            item1Image.setImageBitmap(bitmap);
                        }
                    }
                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        // A failed load also ends in the placeholder, so the slot is not left
                        // blank from the clearing before the load.
                        item1Image.setImageResource(R.drawable.empty_default);
                    }
                });
                item1Title.setText(ebookBean.title);
                item1Author.setText(ebookBean.author);
                item1Description.setText(ebookBean.summary);
                item1Author.setVisibility(View.VISIBLE);
                // Re-tagging and re-registering on every bind means a recycled slot always opens
                // the book now shown, never the one from its previous binding.
                item1Layout.setTag(R.id.tag_data, ebookBean);
                item1Layout.setOnClickListener(listener);
            } else {
                // GONE collapses the slot's space, unlike CategoryHolder, which uses INVISIBLE to
                // keep an empty half's space.
                item1Layout.setVisibility(View.GONE);
            }
            // Slot 2 repeats slot 1's steps with the second book and needs at least two books.
            if (size > 1) {
                final EbookBean ebookBean = album.books.get(1);
                item2Layout.setVisibility(View.VISIBLE);
                item2Image.setImageBitmap(null);
                Glide.with(context).load(ebookBean.cover).asBitmap().into(new BitmapImageViewTarget(item2Image){

                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                        int bWidth = bitmap.getWidth();
                        int bHeight = bitmap.getHeight();
                        if(bWidth > 3*bHeight){ //实际宽度比高度大的多，则图片显示空
                            item2Image.setImageResource(R.drawable.empty_default);
                        }else {
                            item2Image.setImageBitmap(bitmap);
                        }
                    }
                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        item2Image.setImageResource(R.drawable.empty_default);
                    }
                });
                item2Title.setText(ebookBean.title);
                item2Author.setText(ebookBean.author);
                item2Description.setText(ebookBean.summary);
                item2Author.setVisibility(View.VISIBLE);
                item2Layout.setTag(R.id.tag_data, ebookBean);
                item2Layout.setOnClickListener(listener);
            } else {
                item2Layout.setVisibility(View.GONE);
            }
            // Slot 3 needs at least three books.
            if (size > 2) {
                final EbookBean ebookBean = album.books.get(2);
                item3Layout.setVisibility(View.VISIBLE);
                item3Image.setImageBitmap(null);
                Glide.with(context).load(ebookBean.cover).asBitmap().into(new BitmapImageViewTarget(item3Image){

                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                        int bWidth = bitmap.getWidth();
                        int bHeight = bitmap.getHeight();
                        if(bWidth > 3*bHeight){ //实际宽度比高度大的多，则图片显示空
                            item3Image.setImageResource(R.drawable.empty_default);
                        }else {
                            item3Image.setImageBitmap(bitmap);
                        }
                    }
                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        item3Image.setImageResource(R.drawable.empty_default);
                    }
                });
                item3Title.setText(ebookBean.title);
                item3Author.setText(ebookBean.author);
                item3Description.setText(ebookBean.summary);
                item3Author.setVisibility(View.VISIBLE);
                item3Layout.setTag(R.id.tag_data, ebookBean);
                item3Layout.setOnClickListener(listener);
            } else {
                item3Layout.setVisibility(View.GONE);
            }
            // Slot 4 needs at least four books; it is the last slot, so a fifth book is never
            // shown.
            if (size > 3) {
                final EbookBean ebookBean = album.books.get(3);
                item4Layout.setVisibility(View.VISIBLE);
                item4Image.setImageBitmap(null);
                Glide.with(context).load(ebookBean.cover).asBitmap().into(new BitmapImageViewTarget(item4Image){

                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                        int bWidth = bitmap.getWidth();
                        int bHeight = bitmap.getHeight();
                        if(bWidth > 3*bHeight){ //实际宽度比高度大的多，则图片显示空
                            item4Image.setImageResource(R.drawable.empty_default);
                        }else {
                            item4Image.setImageBitmap(bitmap);
                        }
                    }
                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        item4Image.setImageResource(R.drawable.empty_default);
                    }
                });
                item4Title.setText(ebookBean.title);
                item4Author.setText(ebookBean.author);
                item4Description.setText(ebookBean.summary);
                item4Author.setVisibility(View.VISIBLE);
                item4Layout.setTag(R.id.tag_data, ebookBean);
                item4Layout.setOnClickListener(listener);
            } else {
                item4Layout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Row for view type 1, inflated from album_horizital_item. It has the same four slots as
     * AlbumVerticalHolder but no summary views, so only cover, title and author are bound.
     */
    public static class AlbumHorizontalHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        public final TextView moreView;
        LinearLayout item1Layout;
        LinearLayout item2Layout;
        LinearLayout item3Layout;
        LinearLayout item4Layout;
        ImageView item1Image;
        ImageView item2Image;
        ImageView item3Image;
        ImageView item4Image;
        TextView  item1Title;
        TextView  item2Title;
        TextView  item3Title;
        TextView  item4Title;
        TextView  item1Author;
        TextView  item2Author;
        TextView  item3Author;
        TextView  item4Author;
        public AlbumHorizontalHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.title_tv);
            moreView  = (TextView) view.findViewById(R.id.more_tv);
            item1Layout = (LinearLayout) view.findViewById(R.id.ebook_item1);
            item2Layout = (LinearLayout) view.findViewById(R.id.ebook_item2);
            item3Layout = (LinearLayout) view.findViewById(R.id.ebook_item3);
            item4Layout = (LinearLayout) view.findViewById(R.id.ebook_item4);
            item1Image = (ImageView) view.findViewById(R.id.ebook1_iv);
            item2Image = (ImageView) view.findViewById(R.id.ebook2_iv);
            item3Image = (ImageView) view.findViewById(R.id.ebook3_iv);
            item4Image = (ImageView) view.findViewById(R.id.ebook4_iv);
            item1Title = (TextView) view.findViewById(R.id.ebook1_title_tv);
            item2Title = (TextView) view.findViewById(R.id.ebook2_title_tv);
            item3Title = (TextView) view.findViewById(R.id.ebook3_title_tv);
            item4Title = (TextView) view.findViewById(R.id.ebook4_title_tv);
            item1Author = (TextView) view.findViewById(R.id.ebook1_author_tv);
            item2Author = (TextView) view.findViewById(R.id.ebook2_author_tv);
            item3Author = (TextView) view.findViewById(R.id.ebook3_author_tv);
            item4Author = (TextView) view.findViewById(R.id.ebook4_author_tv);
        }

        /**
         * Keeps the rules of AlbumVerticalHolder.bindAlbum: at most four books, missing slots set
         * to GONE, null books treated as empty, and the album and each shown book tagged for
         * onClick.
         */
        public void bindAlbum(Context context, EbookAlbum album, View.OnClickListener listener) {
            titleView.setText(album.type);
            moreView.setTag(R.id.tag_data, album);
            moreView.setOnClickListener(listener);
            int size = 0;
            if (album.books != null) {
                size = album.books.size();
            }
            if (size > 0) {
                final EbookBean ebookBean = album.books.get(0);
                item1Layout.setVisibility(View.VISIBLE);
                item1Image.setImageBitmap(null);
                Glide.with(context).load(ebookBean.cover).asBitmap().into(new BitmapImageViewTarget(item1Image){

                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                        int bWidth = bitmap.getWidth();
                        int bHeight = bitmap.getHeight();
                        // Same three-to-one width limit as the vertical row: a 900x300 cover is
                        // not wider than 900 and is shown.
                        if(bWidth > 3*bHeight){ //实际宽度比高度大的多，则图片显示空
                            item1Image.setImageResource(R.drawable.empty_default);
                        }else {
                            item1Image.setImageBitmap(bitmap);
                        }
                    }
                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        item1Image.setImageResource(R.drawable.empty_default);
                    }
                });
                item1Title.setText(ebookBean.title);
                item1Author.setText(ebookBean.author);
                item1Author.setVisibility(View.VISIBLE);
                item1Layout.setTag(R.id.tag_data, ebookBean);
                item1Layout.setOnClickListener(listener);
            } else {
                item1Layout.setVisibility(View.GONE);
            }
            // Each following slot needs one more book than the slot before it, so size alone
            // decides how many slots show.
            if (size > 1) {
                final EbookBean ebookBean = album.books.get(1);
                item2Layout.setVisibility(View.VISIBLE);
                item2Image.setImageBitmap(null);
                Glide.with(context).load(ebookBean.cover).asBitmap().into(new BitmapImageViewTarget(item2Image){

                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                        int bWidth = bitmap.getWidth();
                        int bHeight = bitmap.getHeight();
                        if(bWidth > 3*bHeight){ //实际宽度比高度大的多，则图片显示空
                            item2Image.setImageResource(R.drawable.empty_default);
                        }else {
                            item2Image.setImageBitmap(bitmap);
                        }
                    }
                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        item2Image.setImageResource(R.drawable.empty_default);
                    }
                });
                item2Title.setText(ebookBean.title);
                item2Author.setText(ebookBean.author);
                item2Author.setVisibility(View.VISIBLE);
                item2Layout.setTag(R.id.tag_data, ebookBean);
                item2Layout.setOnClickListener(listener);
            } else {
                item2Layout.setVisibility(View.GONE);
            }
            if (size > 2) {
                final EbookBean ebookBean = album.books.get(2);
                item3Layout.setVisibility(View.VISIBLE);
                item3Image.setImageBitmap(null);
                Glide.with(context).load(ebookBean.cover).asBitmap().into(new BitmapImageViewTarget(item3Image){

                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                        int bWidth = bitmap.getWidth();
                        int bHeight = bitmap.getHeight();
                        if(bWidth > 3*bHeight){ //实际宽度比高度大的多，则图片显示空
                            item3Image.setImageResource(R.drawable.empty_default);
                        }else {
                            item3Image.setImageBitmap(bitmap);
                        }
                    }
                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        item3Image.setImageResource(R.drawable.empty_default);
                    }
                });
                item3Title.setText(ebookBean.title);
                item3Author.setText(ebookBean.author);
                item3Author.setVisibility(View.VISIBLE);
                item3Layout.setTag(R.id.tag_data, ebookBean);
                item3Layout.setOnClickListener(listener);
            } else {
                item3Layout.setVisibility(View.GONE);
            }
            if (size > 3) {
                final EbookBean ebookBean = album.books.get(3);
                item4Layout.setVisibility(View.VISIBLE);
                item4Image.setImageBitmap(null);
                Glide.with(context).load(ebookBean.cover).asBitmap().into(new BitmapImageViewTarget(item4Image){

                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                        int bWidth = bitmap.getWidth();
                        int bHeight = bitmap.getHeight();
                        if(bWidth > 3*bHeight){ //实际宽度比高度大的多，则图片显示空
                            item4Image.setImageResource(R.drawable.empty_default);
                        }else {
                            item4Image.setImageBitmap(bitmap);
                        }
                    }
                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        item4Image.setImageResource(R.drawable.empty_default);
                    }
                });
                item4Title.setText(ebookBean.title);
                item4Author.setText(ebookBean.author);
                item4Author.setVisibility(View.VISIBLE);
                item4Layout.setTag(R.id.tag_data, ebookBean);
                item4Layout.setOnClickListener(listener);
            } else {
                item4Layout.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Header for view type 2; all its content comes from the layout, and onBindViewHolder binds
     * nothing to it.
     */
    public static class CategoryTitleHolder extends RecyclerView.ViewHolder {
        public CategoryTitleHolder(View view) {
            super(view);
        }
    }

    /**
     * Row for view type 3 that shows two categories side by side, each half with a name and an
     * image.
     */
    public static class CategoryHolder extends RecyclerView.ViewHolder {
        LinearLayout leftLayout;
        LinearLayout rightLayout;
        TextView leftTitle;
        TextView rightTitle;
        ImageView leftImage;
        ImageView rightImage;
        public CategoryHolder(View view) {
            super(view);
            leftLayout = (LinearLayout) view.findViewById(R.id.category_left_ll);
            rightLayout = (LinearLayout) view.findViewById(R.id.category_right_ll);
            leftTitle = (TextView) view.findViewById(R.id.category_left_tv);
            rightTitle = (TextView) view.findViewById(R.id.category_right_tv);
            leftImage = (ImageView) view.findViewById(R.id.category_left_iv);
            rightImage = (ImageView) view.findViewById(R.id.category_right_iv);
        }

        /**
         * A null pair runs neither branch, so the row keeps whatever the previous bind left on
         * this recycled holder. A null first or second sets that half to INVISIBLE, which keeps
         * its space so the other half stays in place, and drops its click listener.
         */
        public void bindCategory(Context context, final CategoryPair pair, View.OnClickListener listener) {
            if (pair != null) {
                if (pair.first != null) {
                    leftLayout.setVisibility(View.VISIBLE);
                    leftTitle.setText(pair.first.name);
                    leftImage.setImageBitmap(null);
                    // pair is final so this callback can read pair.first.imgUrl for its log line
                    // after the load finishes.
                    Glide.with(context).load(pair.first.imgUrl).asBitmap().into(new BitmapImageViewTarget(leftImage){

                        @Override
                        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                            int bWidth = bitmap.getWidth();
                            int bHeight = bitmap.getHeight();
                            // Prints the decoded size and URL to standard output on every
                            // successful category image load.
                            System.out.println("dbg img width="+bWidth+"  height="+bHeight+" url="+ pair.first.imgUrl);
                            // Same width limit as the album covers: wider than three times the
                            // height shows empty_default.
                            if(bWidth > 3*bHeight){ //实际宽度比高度大的多，则图片显示空
                                leftImage.setImageResource(R.drawable.empty_default);
                            }else {
                                leftImage.setImageBitmap(bitmap);
                            }
                        }
                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            leftImage.setImageResource(R.drawable.empty_default);
                        }
                    });
                    // onClick matches this view by the id category_left_ll and reads this
                    // CategoryBean back from the tag.
                    leftLayout.setTag(R.id.tag_data, pair.first);
                    leftLayout.setOnClickListener(listener);
                } else {
                    leftLayout.setVisibility(View.INVISIBLE);
                    leftLayout.setOnClickListener(null);
                }

                if (pair.second != null) {
                    rightLayout.setVisibility(View.VISIBLE);
                    rightTitle.setText(pair.second.name);
                    rightImage.setImageBitmap(null);
                    // The right half repeats the left half's load, size check and placeholder with
                    // pair.second.
                    Glide.with(context).load(pair.second.imgUrl).asBitmap().into(new BitmapImageViewTarget(rightImage){

                        @Override
                        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                            int bWidth = bitmap.getWidth();
                            int bHeight = bitmap.getHeight();
                            System.out.println("dbg img width="+bWidth+"  height="+bHeight+" url="+ pair.second.imgUrl);
                            if(bWidth > 3*bHeight){ //实际宽度比高度大的多，则图片显示空
                                rightImage.setImageResource(R.drawable.empty_default);
                            }else {
                                rightImage.setImageBitmap(bitmap);
                            }
                        }
                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            rightImage.setImageResource(R.drawable.empty_default);
                        }
                    });
                    // The right half shares the left half's onClick branch and is told apart only
                    // by the bean in its tag.
                    rightLayout.setTag(R.id.tag_data, pair.second);
                    rightLayout.setOnClickListener(listener);
                } else {
                    rightLayout.setVisibility(View.INVISIBLE);
                    rightLayout.setOnClickListener(null);
                }
            }
        }
    }

    /**
     * Ad row for view type 4, inflated from admob_item. A TRUE tag on bannerLayout serves as the
     * user-closed marker: the close button sets it and the ad listener reads it.
     */
    public static class AdmobOneHolder extends RecyclerView.ViewHolder {
        LinearLayout rootLayout;
        RelativeLayout bannerLayout;
        AdView adView;
        ImageView closeButton;
        public AdmobOneHolder(View view) {
            super(view);
            rootLayout = (LinearLayout) view.findViewById(R.id.root_ll);
            bannerLayout = (RelativeLayout) view.findViewById(R.id.admob_banner_rl);
            adView = (AdView) view.findViewById(R.id.adView);
            closeButton = (ImageView) view.findViewById(R.id.ad_close_iv);
            // The marker lives on the view, not in a field, so it lasts as long as this holder's
            // view; a newly created holder starts without it.
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    bannerLayout.setTag(R.id.tag_data, Boolean.TRUE);
                    bannerLayout.setVisibility(View.GONE);
                }
            });
            // A view that already has the adView tag is skipped, and the tag is set before loadAd,
            // so this view sends at most one request from here. Because this runs in the
            // constructor and onBindViewHolder binds nothing for this type, a recycled holder
            // keeps its first ad at any new position.
            if (adView.getTag(R.id.tag_data) == null) { //第一次显示
                adView.setTag(R.id.tag_data, Boolean.TRUE);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
                // The banner is shown only from onAdLoaded, and not once the user closed it. If
                // loading fails, the banner keeps whatever visibility the layout gave it.
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // A null tag means the close button has not been pressed for this view, so
                        // the banner may be shown.
                        if (bannerLayout.getTag(R.id.tag_data) == null) {
                            bannerLayout.setVisibility(View.VISIBLE);
                        }
                        System.out.println("dbg load ad success");
                    }
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // A failure is only logged; the adView tag stays set, so this holder does
                        // not request again.
                        System.out.println("dbg load ad failed errorcode=" + errorCode);
                    }
                    @Override
                    public void onAdOpened() {
                    }
                    @Override
                    public void onAdLeftApplication() {
                    }
                    @Override
                    public void onAdClosed() {
                    }
                });
            }
        }
    }

    /**
     * Same as AdmobOneHolder, with the same layout, for view type 5, so the second ad entry gets
     * its own view type and holders apart from the first.
     */
    public static class AdmobTwoHolder extends RecyclerView.ViewHolder {
        LinearLayout rootLayout;
        RelativeLayout bannerLayout;
        AdView adView;
        ImageView closeButton;
        public AdmobTwoHolder(View view) {
            super(view);
            rootLayout = (LinearLayout) view.findViewById(R.id.root_ll);
            bannerLayout = (RelativeLayout) view.findViewById(R.id.admob_banner_rl);
            adView = (AdView) view.findViewById(R.id.adView);
            closeButton = (ImageView) view.findViewById(R.id.ad_close_iv);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    bannerLayout.setTag(R.id.tag_data, Boolean.TRUE);
                    bannerLayout.setVisibility(View.GONE);
                }
            });
            // The same one-request-per-view guard as in AdmobOneHolder.
            if (adView.getTag(R.id.tag_data) == null) { //第一次显示
                adView.setTag(R.id.tag_data, Boolean.TRUE);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // The close marker is checked here as well, so a banner this user closed
                        // stays hidden when its ad arrives later.
                        if (bannerLayout.getTag(R.id.tag_data) == null) {
                            bannerLayout.setVisibility(View.VISIBLE);
                        }
                        System.out.println("dbg load ad success");
                    }
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        System.out.println("dbg load ad failed errorcode=" + errorCode);
                    }
                    @Override
                    public void onAdOpened() {
                    }
                    @Override
                    public void onAdLeftApplication() {
                    }
                    @Override
                    public void onAdClosed() {
                    }
                });
            }
        }
    }

    /**
     * list must not be null, because setItems calls addAll on it.
     */
    public EbookListAdapter2(Activity activity, List<Object> list) {
        this.activity = activity;
        setItems(list);
    }

    /**
     * Replaces the contents by copying: clear, then addAll. A null list makes addAll throw after
     * the old items are already cleared. Nothing here notifies the RecyclerView, so a caller that
     * changes items after attaching must call a notify method itself.
     */
    public void setItems(List<Object> list) {
        items.clear();
        items.addAll(list);
    }

    /**
     * Returns null for a position at or past the end; a negative position is not checked and makes
     * get throw.
     */
    public Object getItem(int position) {
        return items != null && position < items.size() ? items.get(position) : null;
    }

    /**
     * Returns types that onCreateViewHolder must mirror: 0 or 1 for an album at an even or odd
     * position, 2 for the string Category Head, 3 for a CategoryPair, and 4 and 5 for admob1 and
     * admob2. For example, a list [album, album, Category Head, pair] gives types 0, 1, 2, 3.
     */
    @Override
    public int getItemViewType(int position) {
        Object obj = getItem(position);
        if (obj != null) {
            if (obj instanceof EbookAlbum) {
                // Parity counts the position in the whole list, not among albums: in [album,
                // album, Category Head, album] the last album is at position 3 and gets type 1.
                // Inserting one entry before an album moves it to the other layout.
                return position % 2 == 0 ? 0 : 1;
            } else if (obj instanceof CategoryPair) {
                return 3;
            } else if (obj instanceof String) {
                String string = (String) obj;
                if (TextUtils.equals("Category Head", string)) {
                    return 2;
                }
                if (TextUtils.equals("admob1", string)) {
                    return 4;
                }
                if (TextUtils.equals("admob2", string)) {
                    return 5;
                }
            }
        }
        // Null entries, unknown strings and other classes all fall back to type 0, which creates
        // an AlbumVerticalHolder; onBindViewHolder then skips binding because the entry is not an
        // EbookAlbum, so the row shows only its layout's defaults.
        return 0;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Each branch pairs a type from getItemViewType with a layout and a holder, and both ad types
     * inflate admob_item. A type with no branch leaves viewHolder null, so any type added to
     * getItemViewType needs a branch here.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        RecyclerView.ViewHolder viewHolder = null;
        if (type == 0) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.album_vertical_item, viewGroup, false);
            viewHolder = new AlbumVerticalHolder(v);
        } else if (type == 1) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.album_horizital_item, viewGroup, false);
            viewHolder = new AlbumHorizontalHolder(v);
        } else if (type == 3) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.category_item, viewGroup, false);
            viewHolder = new CategoryHolder(v);
        } else if (type == 2){
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.category_title_item, viewGroup, false);
            viewHolder = new CategoryTitleHolder(v);
        } else if (type == 4) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.admob_item, viewGroup, false);
            viewHolder = new AdmobOneHolder(v);
        } else if (type == 5) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.admob_item, viewGroup, false);
            viewHolder = new AdmobTwoHolder(v);
        }
        return viewHolder;
    }

    /**
     * Dispatches on the holder's class, then checks the entry's class again before casting, so an
     * entry that does not fit its holder leaves the holder unbound instead of throwing a
     * ClassCastException. The title and ad holders need no binding, since their content is set in
     * the layout or in the constructor.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object obj = items.get(position);
        if (holder instanceof AlbumVerticalHolder) {
            AlbumVerticalHolder albumVerticalHolder = (AlbumVerticalHolder) holder;
            if (obj instanceof EbookAlbum) {
                EbookAlbum album = (EbookAlbum) obj;
                // The adapter passes itself as the listener, which is how taps on the more link
                // and the book slots reach onClick.
                albumVerticalHolder.bindAlbum(activity, album, this);
            }
        } else if (holder instanceof AlbumHorizontalHolder) {
            AlbumHorizontalHolder albumHorizontalHolder = (AlbumHorizontalHolder) holder;
            if (obj instanceof EbookAlbum) {
                EbookAlbum album = (EbookAlbum) obj;
                albumHorizontalHolder.bindAlbum(activity, album, this);
            }
        } else if (holder instanceof CategoryTitleHolder) {
        } else if (holder instanceof CategoryHolder) {
            CategoryHolder categoryHolder = (CategoryHolder) holder;
            if (obj instanceof CategoryPair) {
                CategoryPair pair = (CategoryPair) obj;
                // The category row gets the adapter as listener too, so its two halves also end in
                // onClick.
                categoryHolder.bindCategory(activity, pair, this);
            }
        } else if (holder instanceof AdmobOneHolder) {
        } else if (holder instanceof AdmobTwoHolder) {
        }
    }

    /**
     * Dispatches on the clicked view's id, then reads the tag set during binding; a missing tag or
     * a tag of the wrong class makes the click do nothing.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.more_tv : {
            Object obj = view.getTag(R.id.tag_data);
            if (obj != null && obj instanceof EbookAlbum){
                EbookAlbum album = (EbookAlbum) obj;
                // Only these five album titles log an analytics event through MobclickAgent; an
                // album with any other title opens the album screen without one.
                if (TextUtils.equals(album.type, "月度排行")) {
                    MobclickAgent.onEvent(activity, "month_rank_click");
                } else if (TextUtils.equals(album.type, "热门推荐")) {
                    MobclickAgent.onEvent(activity, "hot_recommend_click");
                } else if (TextUtils.equals(album.type, "最近更新")) {
                    MobclickAgent.onEvent(activity, "latest_update_click");
                } else if (TextUtils.equals(album.type, "男生小说")) {
                    MobclickAgent.onEvent(activity, "boy_novel_click");
                } else if (TextUtils.equals(album.type, "女生小说")) {
                    MobclickAgent.onEvent(activity, "girl_novel_click");
                }
                Intent intent = new Intent(activity, EbookAlbumActivity.class);
                // The whole album, books included, goes in the extra intent_ebook_album, so the
                // album screen does not need to look it up again.
                intent.putExtra("intent_ebook_album", album);
                activity.startActivity(intent);
            }
        }
        break;
        // All four book slots share this branch, since each slot carries its own bean in its tag.
        case R.id.ebook_item1 :
        case R.id.ebook_item2 :
        case R.id.ebook_item3 :
        case R.id.ebook_item4 : {
            Object obj = view.getTag(R.id.tag_data);
            if (obj != null && obj instanceof EbookBean) {
                EbookBean ebookBean = (EbookBean) obj;
                Intent intent = new Intent(activity, EbookDetailActivity.class);
                intent.putExtra("intent_ebookbean", ebookBean);
                // Started for a result with request code 9, so the hosting activity's
                // onActivityResult receives what the detail screen returns under that code.
                activity.startActivityForResult(intent, 9);
            }
        }
        break;
        case R.id.category_left_ll :
        case R.id.category_right_ll : {
            Object obj = view.getTag(R.id.tag_data);
            if (obj != null && obj instanceof CategoryBean) {
                // category_click is logged once for either half before the category screen opens.
                MobclickAgent.onEvent(activity, "category_click");
                CategoryBean tagBean = (CategoryBean) obj;
                Intent intent = new Intent(activity, EbookCategoryActivity.class);
                intent.putExtra("intent_category_bean", tagBean);
                activity.startActivity(intent);
            }
        }
        break;
        // Clicks from any other view id fall through here and do nothing.
        default:
            break;
        }
    }
}
