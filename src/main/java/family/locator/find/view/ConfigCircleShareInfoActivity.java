/*
 * Lists the user's groups through GroupShareAdapter, or inflates an empty-state stub when
 * DataManager returns no groups. onCreate sets the layout before initViews so its view lookups
 * succeed. onDestroy cancels requests tagged "ConfigCircleShare" and detaches the back listener.
 */
package family.locator.find.view;

import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.ListView;

import family.locator.find.R;
import family.locator.find.SwipeBackActivity;
import family.locator.find.adapter.GroupShareAdapter;
import family.locator.find.contacts.DataManager;
import family.locator.find.http.request.HttpManager;

import java.util.List;

public class ConfigCircleShareInfoActivity extends SwipeBackActivity
        implements View.OnClickListener {

    private View backButton;

    private void initViews() {
        backButton = findViewById(R.id.cl_title_back);
        backButton.setOnClickListener(this);

        // A null or empty group list inflates the stub and returns before the list view gets an
        // adapter.
        List<?> groups = DataManager.getInstance(this).getAllGroups();
        if (groups == null || groups.isEmpty()) {
            ViewStub viewStub = findViewById(R.id.empty_view_stub);
            viewStub.inflate();
            return;
        }

        ListView groupListView = findViewById(R.id.group_list_view);
        GroupShareAdapter adapter = new GroupShareAdapter(this);
        groupListView.setAdapter(adapter);
        adapter.reloadGroups();
    }

    @Override
    public void onClick(View v) {
        // Only the back button is registered with this listener; any other id falls through and
        // does nothing.
        switch (v.getId()) {
            case R.id.cl_title_back:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_circle_share_info);
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Cancel the network requests tagged for this screen.
        HttpManager.getInstance().cancel("ConfigCircleShare");

        super.onDestroy();
        // Removing the listener drops the button's reference to this activity once it is
        // destroyed.
        if (backButton != null) {
            backButton.setOnClickListener(null);
        }
    }
}
