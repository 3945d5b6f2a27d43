/*
 * Shows the members of one circle as a checkable list, all checked at first, and reports the
 * chosen subset to a SelectionListener. onCreate loads the members for the "group_id" argument
 * before onCreateView builds the list. That order matters because bindViews reads members.size().
 * The fragment's members list is the baseline: confirm overwrites it with the current selection,
 * and reset copies it back into the adapter. The adapter keeps its own copy of every row, so the
 * list shown never shrinks.
 */
package family.locator.find.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import family.locator.find.R;
import family.locator.find.contacts.DataManager;
import family.locator.find.network.bean.GroupUserBean;
import family.locator.find.thirdparty.roundedimageview.RoundedImageView;
import family.locator.find.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class MemberSelectFragment extends Fragment {
    /**
     * Stays null when the no-argument constructor is used, and every call on it is guarded.
     */
    private SelectionListener listener;
    /**
     * The last confirmed selection, at first every member loaded for the circle; reset returns to
     * it.
     */
    private List<GroupUserBean> members;
    private TextView countView;
    private MemberAdapter adapter;

    public MemberSelectFragment() {
    }

    public MemberSelectFragment(SelectionListener listener) {
        this.listener = listener;
    }

    private void setupRecyclerView(View v) {
        RecyclerView recyclerView = v.findViewById(R.id.member_list);
        LinearLayoutManager manager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);

        // Rewrites the title with the selected count each time the adapter's selection changes;
        // for example, unchecking one of 5 members formats the string with 4.
        MemberAdapter.CountListener adapterChangedListener = size -> countView.setText(getString(R.string.member_selected_3, size));
        adapter = new MemberAdapter(members, adapterChangedListener);

        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
    }

    private void bindViews(View v) {
        TextView resetView = v.findViewById(R.id.reset);
        TextView confirmView = v.findViewById(R.id.confirm);
        countView = v.findViewById(R.id.title_3);
        countView.setText(getString(R.string.member_selected_3, members.size()));

        resetView.setOnClickListener(row -> resetSelection());
        // The listener gets the adapter's own selection list, which later taps keep editing.
        // members instead takes a copy, so a later reset goes back to this confirmed set.
        confirmView.setOnClickListener(row -> {
            if (listener != null) {
                listener.onConfirm(adapter.getSelectedMembers());
            }
            members.clear();
            members.addAll(adapter.getSelectedMembers());
        });

        setupRecyclerView(v);
    }

    public static MemberSelectFragment newInstance(String gid, SelectionListener listener) {
        MemberSelectFragment fragment = new MemberSelectFragment(listener);
        Bundle args = new Bundle();
        args.putString("group_id", gid);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Needs the view to exist, since adapter is created in onCreateView. Example: with 5 members,
     * unchecking 2 and confirming leaves members at 3; checking one more makes 4, and reset brings
     * the checks and the title back to 3.
     */
    public void resetSelection() {
        if (listener != null) {
            listener.onReset();
        }
        adapter.setSelectedMembers(members);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            String gid = getArguments().getString("group_id");
            members = DataManager.getInstance(getContext()).getGroupUsers(gid);
        }
    }

    private static class MemberAdapter extends RecyclerView.Adapter<MemberAdapter.MemberViewHolder> {
        /**
         * Copied once in the constructor, so the rows stay fixed when the fragment clears and
         * refills its members list.
         */
        private List<GroupUserBean> allMembers = new ArrayList<>();
        /**
         * Starts as every member; checkbox changes add or remove the bound bean.
         */
        private List<GroupUserBean> selectedMembers;
        private CountListener countListener;

        public MemberAdapter(List<GroupUserBean> members, CountListener countListener) {
            allMembers.addAll(members);
            selectedMembers = new ArrayList<>();
            selectedMembers.addAll(allMembers);
            this.countListener = countListener;
        }

        public List<GroupUserBean> getSelectedMembers() {
            return selectedMembers;
        }

        @Override
        public void onBindViewHolder(@NonNull MemberViewHolder holder, int i) {

            GroupUserBean bean = allMembers.get(i);
            GroupUserBean user = allMembers.get(i);
            holder.nameView.setText(user.getUserInfo().getUserName());
            ImageLoader.loadImage(holder.avatar, user.getUserInfo().getAvatarUrl());
            // contains relies on GroupUserBean equality. The listener from the holder's previous
            // row is taken off first, so rebinding does not edit the selection; any other change,
            // by touch, keyboard or accessibility, does.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(selectedMembers.contains(bean));
            holder.checkBox.setOnCheckedChangeListener((cb, checked) -> {
                if (checked) {
                    selectedMembers.add(bean);
                } else {
                    selectedMembers.remove(bean);
                }

                // Pushes the new size to the fragment so its title follows each toggle.
                countListener.onCountChanged(selectedMembers.size());
            });
        }

        @NonNull
        @Override
        public MemberViewHolder onCreateViewHolder(@NonNull ViewGroup vg, int vt) {
            return new MemberViewHolder(LayoutInflater.from(vg.getContext()).inflate(R.layout.item_list_new_circle, vg, false));
        }

        /**
         * Replaces the selection with the given list, or with nothing for null, then rebinds every
         * row so the boxes match.
         */
        public void setSelectedMembers(List<GroupUserBean> members) {
            selectedMembers.clear();
            if (members != null) {
                selectedMembers.addAll(members);
            }
            countListener.onCountChanged(selectedMembers.size());
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return allMembers == null ? 0 : allMembers.size();
        }

        public interface CountListener {
            public void onCountChanged(int size);
        }

        /**
         * Holds the avatar, name and checkbox of one item_list_new_circle row.
         */
        private static class MemberViewHolder extends RecyclerView.ViewHolder {
            private RoundedImageView avatar;
            private TextView nameView;

            private CheckBox checkBox;

            public MemberViewHolder(@NonNull View iv) {
                super(iv);
                avatar = iv.findViewById(R.id.avatar);
                nameView = iv.findViewById(R.id.name);
                checkBox = iv.findViewById(R.id.checkbox);
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_member_select, container, false);
        bindViews(v);
        return v;
    }

    public interface SelectionListener {
        void onConfirm(List<GroupUserBean> selected);

        void onReset();
    }
}
