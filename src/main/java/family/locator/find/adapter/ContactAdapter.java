/*
 * Backs a list of phone contacts where each row shows the contact's name, phone and avatar, plus
 * either a shared address or an invite link. setContacts copies the given entries and redraws the
 * list. getView inflates or recycles a row, binds one ContactEntity to it and attaches click
 * handlers. Tapping the address stores the chosen group member in DataManager and opens
 * LocationDetailActivity, tapping the invite opens ViewLocationActivity, and tapping the avatar
 * opens the contact through the fragment. The fragment's context is read once in the constructor,
 * so the fragment must already be attached when the adapter is built.
 */
package family.locator.find.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

import family.locator.find.R;
import family.locator.find.contacts.DataManager;
import family.locator.find.data.entity.ContactEntity;
import family.locator.find.network.bean.GroupUserBean;
import family.locator.find.network.bean.LocationBean;
import family.locator.find.thirdparty.circularimg.RoundImageView;
import family.locator.find.util.ContactIntentUtils;
import family.locator.find.util.EventLogger;
import family.locator.find.view.LocationDetailActivity;
import family.locator.find.view.ViewLocationActivity;

import java.util.ArrayList;
import java.util.List;

public class ContactAdapter extends BaseAdapter {

    private List<ContactEntity> contacts;
    private Fragment fragment;
    /**
     * Taken from the fragment at construction and used for inflating, image loading, event logging
     * and starting activities.
     */
    private Context context;

    public ContactAdapter(Fragment fragment) {
        this.fragment = fragment;
        context = fragment.getContext();
    }

    private void openContactDetail(String lookupKey, long id) {
        try {
            Intent intent = ContactIntentUtils.createContactIntent(lookupKey, id);
            // Started through the fragment with request code 10, so any result comes back to that
            // fragment's onActivityResult. Failures are printed and otherwise ignored.
            fragment.startActivityForResult(intent, 10);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openLocationDetail(GroupUserBean groupUser) {
        // The intent below carries no extras, so the selected member reaches the detail screen
        // only through this shared DataManager state. It must be set before the activity starts.
        DataManager.getInstance(context).setSelectedGroupUser(groupUser);
        try {
            Intent intent = new Intent(context, LocationDetailActivity.class);
            // NEW_TASK lets the start succeed even when the context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openViewLocation(String phone, String email) {
        try {
            Intent intent = new Intent();
            // The email extra may be null when the contact has no email, as decided in the invite
            // click handler.
            intent.putExtra("extra_phone_num", phone);
            intent.putExtra("email", email);
            intent.setClass(context, ViewLocationActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setContacts(List<ContactEntity> contacts) {
        // The list is created lazily and then reused, so the adapter keeps its own list and later
        // changes to the caller's list do not reach it. A null argument leaves the adapter empty.
        if (this.contacts == null) {
            this.contacts = new ArrayList<>();
        }

        // clear old contacts
        this.contacts.clear();

        // add new contacts
        if (contacts != null) {
            this.contacts.addAll(contacts);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return contacts != null ? contacts.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return contacts != null ? contacts.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so ids are not stable across setContacts calls.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContactViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.view_contact_item, parent, false);
            viewHolder = new ContactViewHolder();
            viewHolder.avatar = convertView.findViewById(R.id.rounded_iv_avatar);
            viewHolder.nameView = convertView.findViewById(R.id.tv_contact_name);
            viewHolder.phoneView = convertView.findViewById(R.id.tv_contact_phone);
            viewHolder.addressView = convertView.findViewById(R.id.tv_address);
            viewHolder.inviteView = convertView.findViewById(R.id.tv_invite);
            convertView.setTag(viewHolder);
        } else {
            // The holder stored in the tag saves repeating findViewById on recycled rows. Every
            // visibility and listener below is set again because the row may still show an earlier
            // contact.
            viewHolder = (ContactViewHolder) convertView.getTag();
        }

        // bind data to view
        final ContactEntity contact = contacts.get(position);
        viewHolder.nameView.setText(contact.getName());
        viewHolder.phoneView.setText(contact.getPhone());

        final List<GroupUserBean> circleList = contact.getCircleList();
        boolean hideViews = true;
        if (contact.isRegister()) {
            // Only the first circle entry whose user shares with the group is shown; break stops
            // the loop there. If a registered contact has no sharing entry, hideViews stays true
            // and both the address and invite views are hidden.
            for (final GroupUserBean groupUser: circleList) {
                if (!groupUser.getUserInfo().isGroupShare()) {
                    continue;
                }

                hideViews = false;
                // show the address and hide the invite view
                LocationBean location = groupUser.getLocation();
                String address = "";
                if (location != null) {
                    // For example, name "Home" and street "Main St" give "Home Main St". With no
                    // location, the address stays an empty string but is still shown.
                    address = location.getName() + " " + location.getStreet();
                }
                viewHolder.addressView.setText(address);
                viewHolder.addressView.setVisibility(View.VISIBLE);
                viewHolder.inviteView.setVisibility(View.GONE);

                viewHolder.addressView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Statistics: click on the address of a contact
                        EventLogger.logEvent(context, "invite2_click");
                        openLocationDetail(groupUser);
                    }
                });

                break;
            }

            if (hideViews){
                viewHolder.inviteView.setVisibility(View.GONE);
                viewHolder.addressView.setVisibility(View.GONE);
            }
        } else {
            // show the invite view
            viewHolder.inviteView.setVisibility(View.VISIBLE);
            viewHolder.addressView.setVisibility(View.GONE);
        }

        // invite views
        viewHolder.inviteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Statistics: click on the invite view
                EventLogger.logEvent(context, "invite1_click");

                String email = null;
                if (contact.getEmailList() != null && !contact.getEmailList().isEmpty()) {
                    // Only the first email is passed on; a null or empty list yields null.
                    email = contact.getEmailList().get(0);
                }
                openViewLocation(contact.getPhone(), email);
            }
        });
        viewHolder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Statistics: click on the contact photo
                EventLogger.logEvent(context, "contact_detail_click");
                openContactDetail(contact.getCurrentLookupKey(), contact.getCurrentId());
            }
        });

        // bind avatar
        try {
            RequestOptions requestOptions = new RequestOptions();
            // The default avatar is shown while loading and on a load error. The catch below also
            // falls back to it if building the request throws.
            requestOptions.placeholder(R.drawable.common_ic_default_avatar);
            requestOptions.error(R.drawable.common_ic_default_avatar);

            RequestBuilder<Drawable> requestBuilder = Glide.with(context).load(
                    contact.getPhotoUri());
            requestBuilder.apply(requestOptions);
            requestBuilder.into(viewHolder.avatar);
        } catch (Exception e) {
            e.printStackTrace();
            viewHolder.avatar.setImageResource(R.drawable.common_ic_default_avatar);
        }
        return convertView;
    }

    /**
     * Caches the row's child views so recycled rows skip the lookups.
     */
    class ContactViewHolder {
        RoundImageView avatar;
        TextView nameView;
        TextView phoneView;
        TextView addressView;
        TextView inviteView;
    }
}
