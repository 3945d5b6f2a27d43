/*
 * Loads images with Glide, either straight into an ImageView or onto a map marker. For a marker,
 * the avatar is loaded into a detached marker layout, the layout is captured as a bitmap, and that
 * bitmap becomes the marker icon. A drawable resource is used as the fallback.
 */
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;

import family.locator.find.R;
import family.locator.find.thirdparty.circularimg.RoundImageView;

public class ImageLoader {

    /**
     * Uses the default map avatar as the fallback resource.
     */
    public static void setMarkerIcon(Context context, Marker marker, String url) {
        setMarkerIconFromUrl(context, marker, url, R.drawable.ic_map_default_avatar);
    }

    public static void setMarkerIconFromUrl(Context context, Marker marker, String url, int fallbackRes) {
        try {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated without a parent, this view is never shown on screen. It exists only to be
            // drawn into a bitmap once the image arrives.
            @SuppressLint("InflateParams") final View view = inflater.inflate(R.layout.custom_marker_layout, null);
            final RoundImageView imageView = view.findViewById(R.id.iv_custom_marker_avatar);
            RequestOptions requestOptions = new RequestOptions();
            requestOptions.placeholder(R.drawable.ic_default_avatar);
            RequestBuilder<Drawable> requestBuilder =
                    Glide.with(imageView.getContext())
                            .load(url);
            requestBuilder.apply(requestOptions);
            // Only onResourceReady is overridden, so when the load fails the marker keeps its
            // current icon.
            requestBuilder.into(new SimpleTarget<Drawable>() {
                        @Override
                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                            try {
                                imageView.setImageDrawable(resource);
                                // The whole layout, not just the avatar, becomes the icon. A null
                                // or recycled capture falls back to the resource.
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
            // Reached when inflating or starting the request throws. The marker then gets the
            // fallback resource, and a failure there is only printed.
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

    /**
     * The same resource serves as the placeholder while loading and as the error image, so a
     * failed load still shows it. Images are center-cropped to the view.
     */
    public static void loadImageWithPlaceholder(ImageView imageView, String url, int placeholderRes) {
        RequestOptions requestOptions = new RequestOptions()
                .placeholder(placeholderRes)
                .centerCrop()
                .error(placeholderRes);
        RequestBuilder<Drawable> requestBuilder =
                Glide.with(imageView.getContext())
                        .load(url);
        requestBuilder.apply(requestOptions);
        requestBuilder.into(imageView);
    }
}
