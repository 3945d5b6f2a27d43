package family.locator.find.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.aa03;
import com.bumptech.glide.ca0b;
import com.bumptech.glide.e.aa04;
import com.bumptech.glide.e.pa03.ca0a;
import com.bumptech.glide.e.pa04.aa02;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;

import family.locator.find.R;
import family.locator.find.thirdparty.circularimg.RoundImageView;

public class ImageLoader {

    public static void setMarkerIcon(Context context, Marker marker, String url) {
        setMarkerIconFromUrl(context, marker, url, 2131231010);
    }

    /**
     * Loads the avatar into custom_marker_layout off-screen and uses a snapshot of that view as
     * the marker icon. The load is asynchronous, so the marker keeps its current icon until it
     * completes.
     */
    public static void setMarkerIconFromUrl(Context context, Marker marker, String url, int fallbackRes) {
        try {
            LayoutInflater inflater = LayoutInflater.from(context);
            @SuppressLint("InflateParams") final View view = inflater.inflate(R.layout.custom_marker_layout, null);
            final RoundImageView imageView = view.findViewById(R.id.iv_custom_marker_avatar);
            aa04 requestOptions = new aa04();
            requestOptions.L(R.drawable.ic_default_avatar);
            ca0b<Drawable> requestBuilder =
                    aa03.i(imageView.getContext())
                            .d(url);
            requestBuilder.ca02(requestOptions);
            // The view is captured only after the drawable is set, so the bitmap includes the
            // avatar. A null or recycled capture falls back to fallbackRes. Exceptions here are
            // only printed and leave the icon unchanged.
            requestBuilder.cc04(new ca0a<Drawable>() {
                        @Override
                        public void ca02(@NonNull Drawable resource, @Nullable aa02<? super Drawable> transition) {
                            try {
                                imageView.setImageDrawable(resource);
                                Bitmap icon = CommonUtils.captureView(view);
                                if (icon == null || icon.isRecycled()) {
                                    marker.setIcon(BitmapDescriptorFactory.fromResource(fallbackRes));
                                } else {
                                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(icon));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        }
        catch (Exception e) {
            // If building the request fails, fallbackRes is applied immediately. A failure of that
            // call is swallowed as well.
            e.printStackTrace();
            Logger.logError("custom header failed exception : " + e.toString());
            try {
                marker.setIcon(BitmapDescriptorFactory.fromResource(fallbackRes));
            }
            catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    public static void loadImage(ImageView imageView, String url) {
        loadImageWithPlaceholder(imageView, url, R.drawable.ic_default_avatar);
    }

    public static void loadImageWithPlaceholder(ImageView imageView, String url, int placeholderRes) {
        aa04 requestOptions = new aa04()
                .L(placeholderRes)
                .ca04()
                .a(placeholderRes);
        ca0b<Drawable> requestBuilder =
                aa03.i(imageView.getContext())
                        .d(url);
        requestBuilder.ca02(requestOptions);
        requestBuilder.cc03(imageView);
    }
}
