/*
 * Shows a member's location history as a scrolling list. Each entry is either a route between two
 * places, drawn on a small map with its distance and times, or a stay at one place with its street
 * and time span. getItemViewType compares the calendar day of each entry with the one before it
 * and gives type 1 to the first entry of each day. Type 1 rows get a holder that adds a date
 * header (today, yesterday or the date) over the same content. Tapping an entry opens a detail
 * screen for the route or the place, passing the user's name or avatar. Route drawing needs both a
 * bound entry and a ready map, so it runs again once the map has loaded.
 */
package family.locator.find.adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.google.gson.Gson;
import com.google.maps.android.SphericalUtil;

import family.locator.find.IFindApplication;
import family.locator.find.R;
import family.locator.find.network.bean.LocationBean;
import family.locator.find.network.bean.LocationHistoryBean;
import family.locator.find.network.bean.TrackBean;
import family.locator.find.network.bean.UserBean;
import family.locator.find.util.AddressResolver;
import family.locator.find.util.DimenUtils;
import family.locator.find.util.EventLogger;
import family.locator.find.util.TimeUtils;
import family.locator.find.view.HistoricalOneTrackActivity;
import family.locator.find.view.HistoricalPlaceActivity;

import java.util.ArrayList;

public class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Activity activity;
    private LayoutInflater inflater;
    /**
     * The adapter's own copy of the entries, filled by setTracks; null until the first call.
     */
    private ArrayList<TrackBean> tracks;
    private UserBean user;

    public TrackAdapter(Activity activity, UserBean user) {
        this.activity = activity;
        this.user = user;
        inflater = LayoutInflater.from(activity);
    }

    /**
     * Opens the single-route screen with both ends of the route and the current zoom of this row's
     * map. A missing user sends an empty name.
     */
    private void openHistoricalOneTrack(LocationHistoryBean startHis, LocationHistoryBean endHis, float zoom) {
        Intent intent = new Intent(activity, HistoricalOneTrackActivity.class);
        intent.putExtra("username", user == null ? "" : user.getUserName());
        intent.putExtra("start_location_history", startHis);
        intent.putExtra("end_location_history", endHis);
        intent.putExtra("camera_zoom", zoom);
        activity.startActivity(intent);
    }

    private void openHistoricalPlace(LocationHistoryBean trackBean) {
        Intent intent = new Intent(activity, HistoricalPlaceActivity.class);
        intent.putExtra("location_history", trackBean);
        intent.putExtra("avatar_url", user == null ? "" : user.getAvatarUrl());
        activity.startActivity(intent);
    }

    /**
     * Copies the entries into the adapter's own list and redraws; null clears it.
     */
    public void setTracks(ArrayList<TrackBean> tracks) {
        if (this.tracks == null) {
            this.tracks = new ArrayList<>();
        }
        this.tracks.clear();
        if (tracks != null) {
            this.tracks.addAll(tracks);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return tracks == null ? 0 : tracks.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    // Type 1 marks the first item of a day and carries a date header; type 0 is a plain item.
    @Override
    public int getItemViewType(int position) {
        // The first entry always starts a day and so always gets a date header.
        if (position == 0) {
            return 1;
        } else {
            // Effective time of an entry, in seconds. An entry with only an end part and a
            // positive crossDay is moved forward that many whole days from the entry timestamp:
            // timestamp 1000000 with crossDay 2 gives 1172800. With crossDay 0 it is the end
            // part's time plus its duration, and any other entry uses its own timestamp. The same
            // rule is applied below to the entry at position - 1.
            double timestamp1 = 0;
            TrackBean thisBean = tracks.get(position);
            LocationHistoryBean startHis = thisBean.startTrack;
            LocationHistoryBean endHis = thisBean.endTrack;
            if (startHis == null && endHis != null) {
                if (endHis.getCrossDay() > 0) {
                    timestamp1 = thisBean.timestamp + 86400L * endHis.getCrossDay();
                } else {
                    timestamp1 = endHis.getTimestamp() + endHis.getDuration();
                }
            } else {
                timestamp1 = thisBean.timestamp;
            }
            double timestamp2 = 0;
            TrackBean lastBean = tracks.get(position - 1);
            startHis = lastBean.startTrack;
            endHis = lastBean.endTrack;
            if (startHis == null && endHis != null) {
                if (endHis.getCrossDay() > 0) {
                    timestamp2 = lastBean.timestamp + 86400L * endHis.getCrossDay();
                } else {
                    timestamp2 = endHis.getTimestamp() + endHis.getDuration();
                }
            } else {
                timestamp2 = lastBean.timestamp;
            }

            // Seconds are turned into milliseconds and reduced to yyyy-MM-dd strings, so two
            // neighbouring entries share a header only when they fall on the same calendar day as
            // TimeUtils formats it.
            String currentTime = TimeUtils.formatDate((long) (timestamp1 * 1000), "yyyy-MM-dd");
            String lastTime = TimeUtils.formatDate((long) (timestamp2 * 1000), "yyyy-MM-dd");
            if (!TextUtils.equals(currentTime, lastTime)) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Skips binding for a position past the end of the list.
        if (tracks != null && tracks.size() > position) {
            TrackBean bean = tracks.get(position);
            // TrackItemHolder extends MapHolder, so it must be tested first; the other order would
            // send date rows to bind and leave their date text unset.
            if (holder instanceof TrackItemHolder) {
                ((TrackItemHolder) holder).bindDate(bean, (TrackItemHolder) holder);
            } else if (holder instanceof MapHolder) {
                ((MapHolder) holder).bind(bean);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 rows use the plain route layout with MapHolder, and type 1 rows use the layout
        // with a date header; getItemViewType only ever returns these two values.
        if (viewType == 0) {
            View root = inflater.inflate(R.layout.item_track, parent, false);
            return new MapHolder(root);
        } else if (viewType == 1) {
            View root = inflater.inflate(R.layout.item_track_date, parent, false);
            return new TrackItemHolder(root);
        }
        return null;
    }

    /**
     * Holds one row's views and its map. The entry being shown is kept in the map view's tag so
     * drawRoute can read it when the map finishes loading after the bind.
     */
    class MapHolder extends RecyclerView.ViewHolder implements OnMapReadyCallback {
        GoogleMap map;
        ImageView icon;
        TextView titleText;
        TextView subtitleText;
        View divider;
        MapView mapView;

        public MapHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.track_item_icon);
            titleText = itemView.findViewById(R.id.item_location_text);
            subtitleText = itemView.findViewById(R.id.location_item_subtitle);
            TextView moreBtn = itemView.findViewById(R.id.track_item_more);
            divider = itemView.findViewById(R.id.item_track_divider);
            mapView = itemView.findViewById(R.id.gmap);
            // The MapView is created without saved state and starts loading its map at once. It is
            // not clickable, so taps reach the row's click listener instead.
            if (mapView != null) {
                mapView.onCreate(null);
                mapView.getMapAsync(this);
                mapView.setClickable(false);
            }
        }

        /**
         * Fills the title with a geocoded address for a place that has no street name. The title
         * is tagged with the entry, and the callback only writes while the tag still matches, so a
         * row recycled for another entry before the answer arrives keeps its own text.
         */
        private void resolveAddress(LocationHistoryBean trackBean) {
            if (trackBean == null) {
                titleText.setText(activity.getString(R.string.address_unavailable));
                return;
            }
            LocationBean locationBean = trackBean.getLocation();
            if (locationBean == null) {
                titleText.setText(activity.getString(R.string.address_unavailable));
                return;
            }
            titleText.setTag(trackBean);
            AddressResolver.getInstance().resolveAddress(activity, new LatLng(locationBean.getLatitude(),
                    locationBean.getLongitude()), addr -> {
                if (titleText != null && titleText.getTag() == trackBean) {
                    titleText.setText(addr);
                }
                // Cache the resolved street on the history entry.
                if (!TextUtils.isEmpty(addr)) {
                    if (locationBean != null) {
                        locationBean.setStreet(addr);
                    }
                    if (trackBean != null) {
                        trackBean.setLocation(new Gson().toJson(locationBean));
                    }
                }
            });
        }

        /**
         * Draws a line between the route's two ends, puts a round marker on each, and fits the
         * camera to both with 200 px of padding. It runs from bind and again from the map-loaded
         * callback. It returns early while the map is not ready or when the entry lacks either
         * end, and clears the map first so a recycled row drops the previous route.
         */
        private void drawRoute() {
            if (map == null) {
                return;
            }
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            TrackBean trackBean = (TrackBean) mapView.getTag();
            if (trackBean == null) {
                return;
            }
            LocationHistoryBean endHis = trackBean.endTrack;
            LocationHistoryBean startHis = trackBean.startTrack;
            if (endHis == null || startHis == null) {
                return;
            }
            map.clear();
            LocationBean endLoc = endHis.getLocation();
            LocationBean startLoc = startHis.getLocation();
            LatLng endLatLng = new LatLng(endLoc.getLatitude(), endLoc.getLongitude());
            LatLng startLatLng = new LatLng(startLoc.getLatitude(), startLoc.getLongitude());
            // The line width comes from the dp_5 dimension passed through
            // DimenUtils.convertDimension, and its colour from route_color.
            PolylineOptions options = new PolylineOptions().add(endLatLng).add(startLatLng)
                    .startCap(new RoundCap())
                    .endCap(new RoundCap())
                    .width(DimenUtils.convertDimension(IFindApplication.getInstance(),
                            IFindApplication.getInstance().getResources().getDimension(R.dimen.dp_5)))
                    .color(IFindApplication.getInstance().getColor(R.color.route_color));
            map.addPolyline(options);
            MarkerOptions markerOptions = new MarkerOptions();
            map.addMarker(markerOptions.position(startLatLng).anchor(0.5F, 0.5F)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.track_route_circle_icon)));
            markerOptions = new MarkerOptions();
            map.addMarker(markerOptions.position(endLatLng).anchor(0.5F, 0.5F)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.track_route_circle_icon)));
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            boundsBuilder.include(endLatLng);
            boundsBuilder.include(startLatLng);
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 200));
        }

        /**
         * Fills the row for one entry. For a route, the title is the straight-line distance in
         * kilometres, so 2500 m between the ends shows as 2.5. The subtitle runs from when the
         * start stay ended to when the end stay began: a start of 1000 with duration 600 and an
         * end of 2800 gives 1600 to 2800, lasting 1200 seconds.
         */
        public void bind(TrackBean trackBean) {
            if (trackBean == null) {
                return;
            }
            LocationHistoryBean endHis = trackBean.endTrack;
            LocationHistoryBean startHis = trackBean.startTrack;
            boolean isRoute = trackBean.isRoute();
            // Clears the tag so a pending address lookup from a previous entry can no longer write
            // into this row.
            titleText.setTag(null);
            if (isRoute) {
                mapView.setVisibility(View.VISIBLE);
                icon.setImageResource(R.drawable.track_route);
                // The divider is hidden when the end part is marked as a start.
                divider.setVisibility(endHis.isStart() ? View.GONE : View.VISIBLE);
            } else {
                mapView.setVisibility(View.GONE);
                icon.setImageResource(R.drawable.history_place_item_icon);
                divider.setVisibility(View.GONE);
            }
            if (isRoute) {
                // A failure while reading the locations here only skips the distance title; the
                // subtitle is still set below.
                try {
                    LocationBean endLoc = endHis.getLocation();
                    LocationBean startLoc = startHis.getLocation();
                    LatLng endLatLng = new LatLng(endLoc.getLatitude(), endLoc.getLongitude());
                    LatLng startLatLng = new LatLng(startLoc.getLatitude(), startLoc.getLongitude());
                    double distance = SphericalUtil.computeDistanceBetween(endLatLng, startLatLng);
                    distance = distance / 1000;
                    titleText.setText(activity.getString(R.string.location_history_title1, distance));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String startTime = TimeUtils.formatTime((long) startHis.getTimestamp() + (long) startHis.getDuration());
                String endTime = TimeUtils.formatTime((long) endHis.getTimestamp());
                subtitleText.setText(activity.getString(R.string.location_history_subtitle1, startTime, endTime,
                        TimeUtils.formatDuration(activity, endHis.getTimestamp() - (startHis.getTimestamp() + startHis.getDuration()))));
            } else {
                // A place row shows its street, or the not-found text while an address lookup
                // runs.
                if (endHis != null) {
                    String locationName = endHis.getLocation().getStreet();
                    titleText.setText(TextUtils.isEmpty(locationName) ? activity.getString(R.string.not_found_address) : locationName);
                    if (TextUtils.isEmpty(locationName)) {
                        resolveAddress(endHis);
                    }
                }
                // With no end part, both times fall back to now in seconds, so the span shows as
                // zero.
                long endTime = endHis != null ? (long) endHis.getTimestamp() + (long) endHis.getDuration() : System.currentTimeMillis() / 1000;
                long startTime = endHis != null ? (long) endHis.getTimestamp() : System.currentTimeMillis() / 1000;
                long duration = endHis != null ? (long) endHis.getDuration() : endTime - startTime;
                String startText = TimeUtils.formatTime(startTime);
                String endText = TimeUtils.formatTime(endTime);
                subtitleText.setText(activity.getString(R.string.location_history_subtitle1, startText, endText,
                        TimeUtils.formatDuration(activity, duration)));
            }

            // Stored before drawRoute runs, so the route that gets drawn belongs to this entry.
            mapView.setTag(trackBean);
            itemView.setOnClickListener(v -> {
                if (isRoute) {
                    EventLogger.logEvent(activity, "historical_route_list_trip_click");
                    // The zoom falls back to 20 when the map has not loaded yet.
                    float zoom = map != null ? map.getCameraPosition().zoom : 20;
                    openHistoricalOneTrack(startHis, endHis, zoom);
                } else {
                    EventLogger.logEvent(activity, "historical_route_list_point_click");
                    openHistoricalPlace(endHis);
                }
            });
            drawRoute();
        }

        @Override
        public void onMapReady(GoogleMap googleMap) {
            // Keeps the map and defers drawing to its loaded callback, which draws whichever entry
            // is then stored in the map view's tag.
            MapsInitializer.initialize(IFindApplication.getInstance());
            map = googleMap;
            // The route is drawn once the map has finished loading.
            map.setOnMapLoadedCallback(() -> drawRoute());
        }
    }

    /**
     * Row for the first entry of a day, with the same content as MapHolder plus a date header.
     */
    class TrackItemHolder extends MapHolder {
        TextView dateText;

        public TrackItemHolder(View itemView) {
            super(itemView);
            dateText = itemView.findViewById(R.id.track_item_date_text);
        }

        public void bindDate(TrackBean trackBean, TrackItemHolder holder) {
            if (trackBean == null) {
                return;
            }
            LocationHistoryBean startHis = trackBean.startTrack;
            LocationHistoryBean endHis = trackBean.endTrack;
            // The header date uses the entry timestamp, moved forward by crossDay whole days when
            // the entry has only an end part. With crossDay 0, the entry timestamp itself is used.
            double timeStamp = trackBean.timestamp;
            if (startHis == null && endHis != null) {
                if (endHis.getCrossDay() > 0) {
                    timeStamp = trackBean.timestamp + 86400L * endHis.getCrossDay();
                }
            }
            // Today and yesterday are formatted from the clock, with yesterday taken as exactly 24
            // hours ago. Both are compared as yyyy-MM-dd strings with the entry's day, and any
            // other day shows that date string itself.
            String today = TimeUtils.formatDate(System.currentTimeMillis(), "yyyy-MM-dd");
            String yesterday = TimeUtils.formatDate(System.currentTimeMillis() - 24L * 60 * 60 * 1000, "yyyy-MM-dd");
            String currentTime = TimeUtils.formatDate((long) timeStamp * 1000, "yyyy-MM-dd");
            if (TextUtils.equals(today, currentTime)) {
                holder.dateText.setText(activity.getString(R.string.today));
            } else if (TextUtils.equals(yesterday, currentTime)) {
                holder.dateText.setText(activity.getString(R.string.yesterday));
            } else {
                holder.dateText.setText(currentTime);
            }
            // With the header set, the rest of the row is filled by the shared bind.
            bind(trackBean);
        }
    }
}
