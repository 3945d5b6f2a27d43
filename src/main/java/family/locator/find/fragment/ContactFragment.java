/*
 * Shows the device's contacts in a searchable list, or a permission screen when contact
 * permissions are missing. After inflation, bindViews wires the listeners and calls
 * refreshPermissionState, which starts loadContacts with an empty keyword when permissions are
 * held; each later edit of the search box reloads with the new text. Loads run as background tasks
 * on a shared executor, and showContacts posts their results to the UI, checking isActivityGone
 * before touching views. Separately, onCreate requests the user's groups over the network and
 * saves the parsed result in DataManager, while onDestroy sets the destroyed flag, cancels that
 * request by its tag and cancels pending loads.
 */
package family.locator.find.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.yanzhenjie.nohttp.rest.Response;

import family.locator.find.R;
import family.locator.find.SwipeBackActivity;
import family.locator.find.adapter.ContactAdapter;
import family.locator.find.contacts.ContactsLoader;
import family.locator.find.contacts.DataManager;
import family.locator.find.data.entity.ContactEntity;
import family.locator.find.event.RequestContactPermissionEvent;
import family.locator.find.util.ContactIntentUtils;
import family.locator.find.util.EventLogger;
import family.locator.find.util.NetworkUtils;
import family.locator.find.helper.permission.PermissionUtils;
import family.locator.find.net.AllGroupDetailInfoResponse;
import family.locator.find.net.UserGroupsInfoRequest;
import family.locator.find.http.callback.ResponseCallback;
import family.locator.find.http.request.HttpManager;
import family.locator.find.http.request.HttpTask;
import family.locator.find.network.bean.AllGroupDetailsBean;
import family.locator.find.network.bean.UserBean;
import family.locator.find.util.asynctask.AsyncTaskEx;
import family.locator.find.util.asynctask.BoundedTaskExecutor;
import family.locator.find.view.ViewLocationActivity;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ContactFragment extends BaseFragment implements View.OnClickListener {

    private View backButton;

    private ImageView pickContactButton;

    private ListView contactList;

    private ContactAdapter contactAdapter;

    private EditText searchEdit;

    private View permissionGrantedView;

    private TextView emptyView;

    private View permissionDeniedView;

    private ProgressBar progressBar;

    private View allowAccessView;

    /**
     * Created lazily by the first loadContacts call and reused for every later search; onDestroy
     * cancels whatever it still holds.
     */
    private BoundedTaskExecutor loadTask = null;

    /**
     * Set in onDestroy and read by isActivityGone, so results posted after teardown skip their
     * view updates.
     */
    private boolean destroyed;

    private boolean firstLoad = true;

    /**
     * Request code 10 is the value onActivityResult matches. A failure to start the picker, such
     * as no app handling the intent, is only logged.
     */
    private void openContactPicker() {
        try {
            Intent intent = ContactIntentUtils.createContactsIntent();
            startActivityForResult(intent, 10);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Each call submits a new task, and nothing here cancels earlier ones, so every keystroke
     * yields its own load and the list shows whichever result is applied last.
     */
    private void loadContacts(final String keyword) {
        if (loadTask == null) {
            loadTask = new BoundedTaskExecutor();
        }

        // The progress bar is shown only for the first load
        if (firstLoad) {
            firstLoad = false;
            progressBar.setVisibility(View.VISIBLE);
        }

        // The final keyword is captured by the task, so each task searches the text that was
        // current when it was created.
        AsyncTaskEx task = new AsyncTaskEx<Void, Void, List<ContactEntity>>() {
            @Override
            public List<ContactEntity> doInBackground(Void... voids) {
                return ContactsLoader.getInstance(getActivity()).getContacts(keyword);
            }

            @Override
            public void onPostExecute(List<ContactEntity> contactEntities) {
                super.onPostExecute(contactEntities);
                showContacts(contactEntities);
                // Hiding the bar on every result is harmless after the first load, when it is
                // already gone.
                progressBar.setVisibility(View.GONE);
            }
        };

        loadTask.execute(task);
    }

    /**
     * The cast expects the host to be a SwipeBackActivity; any other host, or a null activity,
     * throws, and the exception is only logged.
     */
    private void hideKeyboard() {
        try {
            SwipeBackActivity activity = (SwipeBackActivity) getActivity();
            activity.hideKeyboard(searchEdit);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bindViews(View rootView) {


        backButton = rootView.findViewById(R.id.back_button);
        pickContactButton = rootView.findViewById(R.id.pick_contact_button);
        allowAccessView = rootView.findViewById(R.id.allow_access_view);
        permissionDeniedView = rootView.findViewById(R.id.permission_denied_view);
        permissionGrantedView = rootView.findViewById(R.id.permission_granted_view);
        emptyView = rootView.findViewById(R.id.empty_view);
        progressBar = rootView.findViewById(R.id.progress_bar);
        rootView.findViewById(R.id.invitation_button).setOnClickListener(this);
        backButton.setOnClickListener(this);
        allowAccessView.setOnClickListener(this);

        searchEdit = rootView.findViewById(R.id.search_edit);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit reloads, including clearing the box, which passes the same empty
                // keyword refreshPermissionState uses for its initial load.
                String text = s != null ? s.toString() : "";
                loadContacts(text);
            }
        });


        contactList = rootView.findViewById(R.id.contact_list);
        contactAdapter = new ContactAdapter(this);
        contactList.setAdapter(contactAdapter);
        contactList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The keyboard is hidden only when a finger-driven scroll starts, not on fling or
                // idle.
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    hideKeyboard();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        // Runs last because it touches the permission views and the pick button, and may start the
        // first load, so all of them must already be bound.
        refreshPermissionState();
    }

    /**
     * True once onDestroy has run, the fragment has no activity, or the activity is finishing.
     */
    private boolean isActivityGone() {
        Activity activity = getActivity();
        return destroyed
                || activity == null
                || activity.isFinishing();
    }

    /**
     * Posting through pickContactButton queues the update on the UI thread; if the button is null,
     * the result is dropped. Example: a null or empty list shows emptyView, while a list of three
     * entries hides it and hands all three to the adapter.
     */
    private void showContacts(final List<ContactEntity> contacts) {
        if (pickContactButton != null) {
            pickContactButton.post(new Runnable() {
                @Override
                public void run() {
                    if (emptyView != null && !isActivityGone()) {
                        emptyView.setVisibility(contacts != null && contacts.size() > 0 ? View.GONE : View.VISIBLE);
                    }

                    if (contactAdapter != null && !isActivityGone()) {
                        contactAdapter.setContacts(contacts);
                    }
                }
            });
        }
    }


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_contact;
    }

    @Override
    protected void setupViews(View rootView, Bundle savedInstanceState) {
        bindViews(rootView);
    }

    public void refreshPermissionState() {

        // The check runs on each call, so calling this again after access is granted switches to
        // the granted layout and loads the list.
        if (PermissionUtils.hasAllPermissions(getActivity(), PermissionUtils.contactsPermissions)) {
            permissionDeniedView.setVisibility(View.GONE);
            pickContactButton.setOnClickListener(this);
            // pickContactButton is an ImageView, so this is the 0–255 overload: 255 is fully
            // opaque, and 100 below gives about 100/255 ≈ 39 percent, dimming the button.
            pickContactButton.setAlpha(255);
            permissionGrantedView.setVisibility(View.VISIBLE);

            loadContacts("");
            EventLogger.logEvent(getActivity(), "contact_import_success");

        } else {
            permissionDeniedView.setVisibility(View.VISIBLE);
            // Removing the listener means the picker cannot be opened while permission is missing.
            pickContactButton.setOnClickListener(null);
            pickContactButton.setAlpha(100);
            // INVISIBLE rather than GONE keeps the granted view's space in the layout.
            permissionGrantedView.setVisibility(View.INVISIBLE);

        }
    }

    /**
     * Returns quietly without a network connection or a stored user id. Otherwise it builds a
     * groups request for that uid; the result arrives as a JSON string through onMessage, and
     * onResponse does nothing.
     */
    public void fetchAllGroups() {
        boolean isNetworkConnected = NetworkUtils.isNetworkConnected(getActivity());
        if (!isNetworkConnected) {
            return;
        }

        String uid = "";
        UserBean user = DataManager.getInstance(getActivity()).getUserInfo();
        if (user != null) {
            uid = user.getUid();
        }

        if (TextUtils.isEmpty(uid)) {
            return;
        }

        UserGroupsInfoRequest.Builder builder = new UserGroupsInfoRequest.Builder();
        builder.setUid(uid);
        HttpTask request = builder.build();
        AllGroupDetailInfoResponse response = new AllGroupDetailInfoResponse();
        response.setListener(new ResponseCallback() {
            @Override
            public void onResponse(int what, Response<String> response) {

            }

            @Override
            public void onMessage(String message) {
                try {
                    Gson gson = new Gson();
                    AllGroupDetailsBean bean = gson.fromJson(message, AllGroupDetailsBean.class);
                    if (bean == null) {
                        return;
                    }
                    AllGroupDetailsBean.DataBean dataBean = bean.getData();
                    // A missing data block saves null for both the groups and the group details
                    // instead of skipping the save.
                    DataManager.getInstance(getActivity()).saveGroups(dataBean != null ? dataBean.getGroups() : null);
                    DataManager.getInstance(getActivity()).saveAllGroupDetails(dataBean != null ? dataBean.getGroupsInfo() : null);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        // onDestroy cancels the request through HttpManager using this same tag string.
        request.setCancelSign("ContactFragment");
        request.execute(15, response);
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs in onCreate, before any view exists, so the fetch does not depend on the layout.
        fetchAllGroups();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the picker launched in openContactPicker reloads, and it
        // uses whatever is currently typed in the search box.
        if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
            Editable editable = searchEdit.getEditableText();
            String text = editable != null ? editable.toString() : "";
            loadContacts(text);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.back_button:
                getActivity().finish();
                break;
            case R.id.allow_access_view:
                EventLogger.logEvent(getActivity(), "contact_allow_access_click");
                // The permission request is handed off over EventBus; this fragment switches
                // screens only when refreshPermissionState is called.
                EventBus.getDefault().post(new RequestContactPermissionEvent());
                break;
            case R.id.pick_contact_button:
                openContactPicker();
                break;
            case R.id.invitation_button:
                // Guards against a detached fragment before getContext() is dereferenced below.
                if (getContext() == null) {
                    return;
                }
                EventLogger.logEvent(getContext(), "bottom_invite_button_click");
                Intent intent = new Intent();
                intent.setClass(getContext(), ViewLocationActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
                break;
            default:
                break;
        }

    }

    @Override
    public void onDestroy() {
        // Set first, so any showContacts runnable that runs after this point skips its view
        // updates.
        destroyed = true;
        HttpManager.getInstance().cancel("ContactFragment");
        super.onDestroy();

        // loadTask stays null if no load ever started, hence the check.
        if (loadTask != null) {
            loadTask.cancelAll(true);
        }

        // Clearing the listeners means these views no longer reference this fragment.
        if (backButton != null) {
            backButton.setOnClickListener(null);
        }

        if (pickContactButton != null) {
            pickContactButton.setOnClickListener(null);
        }


        if (allowAccessView != null) {
            allowAccessView.setOnClickListener(null);
        }

        if (contactList != null) {
            contactList.setOnScrollListener(null);
        }

    }
}
