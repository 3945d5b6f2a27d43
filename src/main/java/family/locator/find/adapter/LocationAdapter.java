/*
 * Shows a list of locations as single text rows, each giving the location's name followed by its
 * street. setLocations copies the given entries into the adapter's own list and redraws, and
 * getView recycles row views through a holder kept in the view tag.
 */
package family.locator.find.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import family.locator.find.R;
import family.locator.find.network.bean.LocationBean;

import java.util.ArrayList;

public class LocationAdapter extends BaseAdapter {
    private ArrayList<LocationBean> locations;
    private Activity activity;

    public LocationAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Copies rather than keeps the caller's list, so later changes to that list don't reach the
     * adapter until setLocations is called again; null clears all rows.
     */
    public void setLocations(ArrayList<LocationBean> locations) {
        if (this.locations == null) {
            this.locations = new ArrayList<>();
        }
        this.locations.clear();
        if (locations != null) {
            this.locations.addAll(locations);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return locations != null ? locations.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return locations != null ? locations.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.item_location_his_week, viewGroup, false);
            holder = new ViewHolder();
            holder.addressText = view.findViewById(R.id.item_location_text);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Joins name and street with a single space, so two empty parts show as a lone space.
        LocationBean bean = locations.get(i);
        holder.addressText.setText(bean.getName() + " " + bean.getStreet());
        return view;
    }

    class ViewHolder {
        TextView addressText;
    }
}
