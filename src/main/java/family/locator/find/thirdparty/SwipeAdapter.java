/*
 * Adapter for a list of saved places. Each row has a left content area and a right action area
 * whose width the caller supplies. setData copies the places into its own list, sorts them by
 * numeric region id from highest to lowest and reloads the group flag. updateNotifyState reloads
 * the per-region notify states from DataManager. Both methods query NotificationDao with gid, so
 * setGid should come before them. Taps on the right area and on the accept icon go to the listener
 * along with the row position.
 */
package family.locator.find.thirdparty;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import family.locator.find.R;
import family.locator.find.network.bean.RegionBean;
import family.locator.find.contacts.DataManager;
import family.locator.find.database.NotificationDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SwipeAdapter extends BaseAdapter {

    private Context mContext = null;
    private ArrayList<RegionBean> mList;
    private int mRightWidth = 0;
    private IOnItemRightClickListener mListener = null;
    /**
     * Maps a region id to whether notifications are on; a region missing from the map counts as
     * on.
     */
    private Map<String, Boolean> mMap = new HashMap<>();
    private String gid = "";
    /**
     * When false, every row shows notifications as off, whatever the map holds.
     */
    private boolean hasGroupMembers = true;

    public interface IOnItemRightClickListener {
        void onRightClick(View v, int position);
        void onNotifyClick(View v, int position, boolean isNotifyOn);
    }

    /**
     * 构造函数
     *
     * @param context    the context pointer
     * @param rightWidth the right widget width
     * @param l          the item right click event listener
     */
    public SwipeAdapter(Context context, int rightWidth, IOnItemRightClickListener l) {
        // rightWidth is used as the width in pixels of each row's right area.
        mContext = context;
        mRightWidth = rightWidth;
        mListener = l;
    }

    /**
     * Region ids are parsed as integers, so "3", "12", "7" sort as 12, 7, 3. A non-numeric id
     * throws NumberFormatException; setData catches it and skips notifyDataSetChanged.
     */
    private void sortPlacesList(List<RegionBean> list) {
        Collections.sort(list, new Comparator<RegionBean>() {
            @Override
            public int compare(RegionBean o1, RegionBean o2) {
                int regionId1, regionId2;
                regionId1 = Integer.parseInt(o1.getRegionId());
                regionId2 = Integer.parseInt(o2.getRegionId());

                // 降序
                if (regionId1 > regionId2) {
                    return -1;
                } else if (regionId1 == regionId2) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });
    }

    @Override
    public int getCount() {
        return mList != null ? mList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null instead of throwing when the position is past the end of the list.
        return mList != null && mList.size() > position ? mList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change whenever the data is re-sorted.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        // Inflates and caches child lookups only for new rows; recycled rows reuse the holder
        // stored in the tag.
        if (convertView == null) {
            convertView = (View) LayoutInflater.from(mContext).inflate(R.layout.item_saved_places_list, parent, false);
            holder = new ViewHolder();
            holder.item_left = convertView.findViewById(R.id.item_left);
            holder.item_right = convertView.findViewById(R.id.item_right);
            holder.mTypeIcon = convertView.findViewById(R.id.iv_type);
            holder.mAcceptIcon = convertView.findViewById(R.id.iv_accept_or_refuse);
            holder.mNameTv = convertView.findViewById(R.id.tv_name);
            holder.mDescTv = convertView.findViewById(R.id.tv_des);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The left area fills the row and the right area gets the fixed mRightWidth; the parent is
        // a LinearLayout, as these params require.
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        holder.item_left.setLayoutParams(lp1);
        //动态设置右边布局的宽度
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(mRightWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        holder.item_right.setLayoutParams(lp2);
        //通过单击事件，回调接口
        holder.item_right.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //回调接口，位置
                if (mListener != null) {
                    mListener.onRightClick(v, position);
                }
            }
        });

        RegionBean bean = mList.get(position);
        int type = bean.getRegionType();
        // Types 0 to 3 map to home, school, work and circle icons. Any other value leaves the icon
        // the recycled row already had.
        if (type == 0) {
            holder.mTypeIcon.setImageResource(R.drawable.ic_home_place);
        } else if (type == 1) {
            holder.mTypeIcon.setImageResource(R.drawable.ic_school_place);
        } else if (type == 2) {
            holder.mTypeIcon.setImageResource(R.drawable.ic_work_place);
        } else if (type == 3) {
            holder.mTypeIcon.setImageResource(R.drawable.ic_place_circle);
        }
        holder.mNameTv.setText(bean.getRegionName());
        holder.mDescTv.setText(bean.getRegionAddress());

        String regionId = bean.getRegionId();
        boolean state = true;
        // Notifications are on when the region is missing from the map or mapped to true; only an
        // explicit false turns them off.
        if (!mMap.containsKey(regionId) || mMap.get(bean.getRegionId())) {
            state = true;
        } else {
            state = false;
        }

        state = state && hasGroupMembers;
        final boolean isNotifyOn = state;
        holder.mAcceptIcon.setImageResource(state ? R.drawable.zone_accept_button_off : R.drawable.zone_accept_button_on);
        holder.mAcceptIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //回调接口，位置
                if (mListener != null) {
                    // Passes the state shown when the row was bound; the map only changes when
                    // updateNotifyState reloads it.
                    mListener.onNotifyClick(v, position, isNotifyOn);
                }
            }
        });

        return convertView;
    }


    /**
     * Copies into the adapter's own list, so the caller's list is never reordered, and a null
     * argument leaves the list empty. Any exception is printed and skips the refresh.
     */
    public void setData(ArrayList<RegionBean> list) {

        try {
            if (mList == null) {
                mList = new ArrayList<>();
            }

            mList.clear();
            if (list != null) {
                mList.addAll(list);
            }
            sortPlacesList(mList);
            hasGroupMembers = NotificationDao.hasGroupNotifyConfig(mContext, gid);
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private class ViewHolder {
        public View item_left;
        public View item_right;
        public TextView mNameTv;
        public TextView mDescTv;
        public ImageView mTypeIcon;
        public ImageView mAcceptIcon;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    /**
     * Replaces the whole map with DataManager's current states, so regions missing from that data
     * return to the default on state.
     */
    public void updateNotifyState() {
        if (mMap == null) {
            mMap = new HashMap<>();
        }

        mMap.clear();
        mMap.putAll(DataManager.getInstance(mContext).getNotifyStates());
        hasGroupMembers = NotificationDao.hasGroupNotifyConfig(mContext, gid);
        notifyDataSetChanged();
    }
}
