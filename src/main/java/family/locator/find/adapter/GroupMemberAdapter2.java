/*
 * Shows the members of a group as rows with the user name and a round avatar, which Glide loads
 * from the user's avatar URL. The adapter keeps the list reference passed to the constructor and
 * binds rows only for positions inside it. The default avatar drawable covers the loading state, a
 * failed load, and any exception thrown while starting the load.
 */
package family.locator.find.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

import family.locator.find.R;
import family.locator.find.network.bean.GroupUserBean;
import family.locator.find.thirdparty.circularimg.RoundImageView;

import java.util.ArrayList;

public class GroupMemberAdapter2 extends BaseAdapter {
    private Context context;
    /**
     * The caller's list itself, as given; it may be null, in which case the adapter reports no
     * rows.
     */
    private ArrayList<GroupUserBean> users;

    public GroupMemberAdapter2(Context context, ArrayList<GroupUserBean> users) {
        this.context = context;
        this.users = users;
    }

    @Override
    public int getCount() {
        return null != users ? users.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // With no list this returns the Integer 0 rather than null.
        return null != users ? users.get(position) : 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_move_member, parent, false);
            holder = new ViewHolder();
            holder.avatar = convertView.findViewById(R.id.avatar);
            holder.name = convertView.findViewById(R.id.name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Binds only when the position lies inside the list; otherwise the recycled row keeps what
        // it showed before.
        if (null != users && users.size() > position) {
            GroupUserBean groupUserBean = users.get(position);
            holder.name.setText(groupUserBean.getUserInfo().getUserName());
            // 头像
            try {
                RequestOptions options = new RequestOptions();
                // The placeholder is shown until the image arrives; the error drawable replaces it
                // when the load fails.
                options.placeholder(R.drawable.default_avatar);
                options.error(R.drawable.default_avatar);
                RequestBuilder<Drawable> builder = Glide.with(context).load(groupUserBean.getUserInfo().getAvatarUrl());
                builder.apply(options);
                builder.into(holder.avatar);
            } catch (Exception e) {
                e.printStackTrace();
                holder.avatar.setImageResource(R.drawable.default_avatar);
            }
        }

        return convertView;
    }

    /**
     * Holds the avatar and name views, found once per inflated row.
     */
    class ViewHolder {
        RoundImageView avatar;
        TextView name;

    }

}
