/*
 * Decodes the default_album_art drawable into a new Bitmap on every call; nothing is cached.
 */
package com.beltezo.poppopuler.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.beltezo.poppopuler.R;

public class Constants {

    public static Bitmap getDefaultAlbumArt(Context context) {
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.default_album_art);
    }
}
