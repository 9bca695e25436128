/*
 * Supplies an effectively endless list of track images to an adapter view by cycling through a
 * fixed array of drawable resource ids. getCount reports Integer.MAX_VALUE and every position maps
 * to an image by position modulo the array length. middleInt gives a starting position near the
 * middle that maps to the first image, so the list can scroll far in both directions. Each row's
 * image is 90% of displayW wide with the aspect ratio of the track mipmap.
 */
package com.jallevan.fingerstairs;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class TrackAdapter extends BaseAdapter {

    Context ctx;
    LayoutInflater lInflater;
    int[] imageId;
    int displayW;

    public TrackAdapter(Context context, int[] prgmImages, int displayW) {
        ctx = context;
        imageId = prgmImages;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.displayW = displayW;
    }

    // кол-во элементов
    @Override
    public int getCount() {
        // Integer.MAX_VALUE makes the list practically endless; getItem and getView wrap positions
        // around the array.
        return Integer.MAX_VALUE;
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
        // Returns the index into imageId rather than the resource id; an empty array makes the
        // modulo throw ArithmeticException.
        return position % imageId.length;
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        return position;
    }

    public int middleInt() {
        int center = Integer.MAX_VALUE/2;
        // Rounds the middle down to a multiple of the array length: with 5 images, 1073741823 % 5
        // is 3, giving 1073741820, which maps to index 0.
        return center - center % imageId.length;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.trackitem, parent, false);
        }

        BitmapDrawable bd_img = (BitmapDrawable) ctx.getResources().getDrawable(R.mipmap.track);
        // Height-to-width ratio of the track bitmap; for a 400x200 bitmap it is 0.5, so with
        // displayW 1080 the image gets 972 x 486 px.
        float ratio1 = (float) bd_img.getBitmap().getHeight() / bd_img.getBitmap().getWidth();

        view.findViewById(R.id.ivImage).getLayoutParams().width = (int) (displayW * 0.9);
        view.findViewById(R.id.ivImage).getLayoutParams().height = (int) (displayW * 0.9 * ratio1);

        ((ImageView) view.findViewById(R.id.ivImage)).setImageResource(imageId[position % imageId.length]);
        return view;
    }

}
