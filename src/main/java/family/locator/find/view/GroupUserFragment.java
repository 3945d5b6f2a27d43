/*
 * Shows a group's members as a checklist, with a running count of checked members and buttons to
 * confirm or reset. onCreate loads the members for the group id in the arguments into users, and
 * onCreateView wires the count label, the buttons and the adapter. The adapter copies users,
 * starts with every member checked, and reports each change in its selection size through a
 * callback that rewrites the count label. Confirm hands the adapter's selection to the listener
 * and then makes it the new baseline in users. Reset tells the listener and puts the checklist
 * back to that baseline.
 */
package family.locator.find.view;

import android.content.Context;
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

import family.locator.find.util.ImageLoader;
import family.locator.find.contacts.DataManager;
import family.locator.find.network.bean.GroupUserBean;
import family.locator.find.thirdparty.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

public class GroupUserFragment extends Fragment {

    private TextView countView;
    /**
     * Members loaded in onCreate; after each confirm it holds the confirmed selection, which reset
     * restores. It stays null when the fragment has no arguments.
     */
    private List<GroupUserBean> users;

    /**
     * Set by the constructor or, failing that, in onAttach; confirm and reset call it without a
     * null check.
     */
    private SelectionListener listener;
    private GroupUserAdapter adapter;

    public interface SelectionListener {
        void onConfirm(List<GroupUserBean> selectedUsers);
        void onReset();
    }

    /**
     * The listener is held only in this field; it is not stored in the arguments Bundle. A
     * fragment the system recreates is built with the empty constructor and takes the listener
     * from its host in onAttach.
     */
    public GroupUserFragment(SelectionListener listener) {
        this.listener = listener;
    }

    public GroupUserFragment() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A parent fragment wins over the activity context, so a nested fragment reports to its
        // parent.
        Object host = getParentFragment() != null ? getParentFragment() : context;
        // A listener given through the constructor is kept; the host is used only when none was
        // given.
        if (listener == null && host instanceof SelectionListener) {
            listener = (SelectionListener) host;
        }
    }

    /**
     * Keeps its own copy of the members and a separate list of checked ones, and reports the
     * checked count after every change.
     */
    private static class GroupUserAdapter extends RecyclerView.Adapter<GroupUserAdapter.GroupUserViewHolder> {

        public interface CountListener {
            void onCountChanged(int count);
        }

        /**
         * A copy, so replacing the fragment's users on confirm does not change which rows are
         * shown.
         */
        private List<GroupUserBean> users = new ArrayList<>();
        /**
         * Matching uses List.contains and remove, so a member counts as selected by
         * GroupUserBean's equals.
         */
        private List<GroupUserBean> selectedUsers;
        private CountListener countListener;

        public GroupUserAdapter(List<GroupUserBean> users, CountListener countListener) {
            this.users.addAll(users);
            this.selectedUsers = new ArrayList<>();
            this.selectedUsers.addAll(this.users);
            this.countListener = countListener;
        }

        /**
         * Returns the adapter's own list, not a copy, so later toggles or setSelectedUsers change
         * what the caller holds.
         */
        public List<GroupUserBean> getSelectedUsers() {
            return selectedUsers;
        }

        @NonNull
        @Override
        public GroupUserViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new GroupUserViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_user_check, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull GroupUserViewHolder holder, int position) {
            final GroupUserBean user = this.users.get(position);
            holder.nameView.setText(user.getUserInfo().getUserName());
            ImageLoader.loadImage(holder.avatar, user.getUserInfo().getAvatarUrl());
            // A recycled holder still carries the previous bind's listener, which would apply this
            // setChecked to the previous user; it is taken off first. Any other change of the box,
            // by touch, keyboard or accessibility, updates the selection.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(selectedUsers.contains(user));
            holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    selectedUsers.add(user);
                } else {
                    selectedUsers.remove(user);
                }
                // Example: with 4 members all checked, unchecking one reports 3.
                countListener.onCountChanged(selectedUsers.size());
            });
        }

        @Override
        public int getItemCount() {
            return this.users == null ? 0 : this.users.size();
        }

        /**
         * Clears and refills the same list object rather than replacing it; null leaves nothing
         * checked. The count is reported, then every row is rebound so the boxes match the new
         * selection.
         */
        public void setSelectedUsers(List<GroupUserBean> selectedUsers) {
            this.selectedUsers.clear();
            if (selectedUsers != null) {
                this.selectedUsers.addAll(selectedUsers);
            }
            countListener.onCountChanged(this.selectedUsers.size());

            this.notifyDataSetChanged();
        }

        private static class GroupUserViewHolder extends RecyclerView.ViewHolder {
            private RoundedImageView avatar;
            private TextView nameView;
            private CheckBox checkBox;

            public GroupUserViewHolder(@NonNull View itemView) {
                super(itemView);

                this.avatar = itemView.findViewById(R.id.user_avatar_icon);
                this.nameView = itemView.findViewById(R.id.user_name_text);
                this.checkBox = itemView.findViewById(R.id.checkbox);
            }
        }
    }

    private void setupRecycler(View view) {
        RecyclerView recyclerView = view.findViewById(R.id.group_user_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        // Each count reported by the adapter is formatted into the label set up in bindViews.
        adapter = new GroupUserAdapter(users, count -> countView.setText(getString(R.string.users_selected_count, count)));

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    private void bindViews(View view) {
        TextView reset = view.findViewById(R.id.reset_button);
        TextView confirm = view.findViewById(R.id.confirm_button);
        countView = view.findViewById(R.id.selected_count);

        // Matches the adapter's starting state, in which every member is checked.
        countView.setText(getString(R.string.users_selected_count, users.size()));

        reset.setOnClickListener(v -> resetSelection());
        // The listener receives the selection before users is overwritten with it, so it becomes
        // the baseline for the next reset.
        confirm.setOnClickListener(v -> {
            listener.onConfirm(adapter.getSelectedUsers());
            users.clear();
            users.addAll(adapter.getSelectedUsers());
        });

        // Runs after countView is found, because the adapter's count callback writes to it.
        setupRecycler(view);
    }

    /**
     * The group id goes into the arguments so a recreated fragment can reload its members; the
     * listener does not survive recreation this way.
     */
    public static GroupUserFragment newInstance(String groupId, SelectionListener listener) {
        GroupUserFragment groupUserFragment = new GroupUserFragment(listener);
        Bundle args = new Bundle();
        args.putString("group_id", groupId);
        groupUserFragment.setArguments(args);
        return groupUserFragment;
    }

    /**
     * Needs the view to be created, since adapter is built in onCreateView.
     */
    public void resetSelection() {
        listener.onReset();
        adapter.setSelectedUsers(users);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            String groupId = getArguments().getString("group_id");
            this.users = DataManager.getInstance(getContext()).getGroupUsers(groupId);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_group_user, container, false);

        bindViews(rootView);

        return rootView;
    }
}
