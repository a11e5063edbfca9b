/*
 * Pages through a list of image files, building one ImageCardView per page with a bitmap scaled to
 * fit static size limits. Each out-of-memory error halves those limits, so later pages in any
 * adapter load smaller for the rest of the process. getItemPosition returns POSITION_NONE, so the
 * ViewPager rebuilds every page on notifyDataSetChanged.
 */
package com.torvaza;

import android.graphics.Bitmap;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.torvaza.image.BitmapUtils;
import com.torvaza.image.ImageCardView;

import java.io.File;
import java.util.List;

public class PhotoPagerAdapter extends PagerAdapter {

    private LockActivity activity;
    private List<File> files;

    /**
     * Static and mutable: 2272x1704 halves to 1136x852, then 568x426.
     */
    public static int maxWidth=2272;
    public static int maxHeight=1704;

    public PhotoPagerAdapter(LockActivity activity, List<File> files) {
        this.activity = activity;
        this.files = files;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * The card is the page key, matched by identity in isViewFromObject, and is tagged with its
     * position.
     */
    @Override
    public Object instantiateItem(View container, int position) {
        ImageCardView card = new ImageCardView(activity);
        File nextFile = files.get(position);
        Bitmap bitmap = null;
        try {
            bitmap = BitmapUtils.loadScaledBitmap(activity, nextFile, 0, maxWidth, maxHeight);
        }catch (OutOfMemoryError e){
            // The first failure halves the limits and retries once; a second halves them again
            // without retrying, so the next page starts smaller.
            maxWidth/=2;
            maxHeight/=2;
            try {
                bitmap = BitmapUtils.loadScaledBitmap(activity, nextFile, 0, maxWidth, maxHeight);
            }catch (OutOfMemoryError again){
                maxWidth/=2;
                maxHeight/=2;
            }
        }
        // A file that yields no bitmap, even after a second out-of-memory error, shows the nofoto
        // drawable at the current limits.
        if (bitmap==null)
            bitmap = BitmapUtils.loadScaledBitmap(activity, null, R.drawable.nofoto, maxWidth, maxHeight);
        card.setImage(bitmap, true);
        card.setTag(position);
        ((ViewPager) container).addView(card, 0);
        return card;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public void finishUpdate(View container) {

    }

    @Override
    public void startUpdate(View container) {

    }

    /**
     * No state is saved, so restoreState has nothing to read.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {

    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

}
