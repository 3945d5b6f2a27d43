/*
 * Settings screen showing the stored user's name and avatar, plus rows that open circle, sharing,
 * help, feedback, info and purchase screens. After inflation, bindViews looks up every row, routes
 * all clicks to this fragment's onClick, hides the purchase row for premium users and calls
 * refreshUserInfo, which reads the user from DataManager and loads the avatar with Glide. onClick
 * switches on the clicked view's id, logs an analytics event for most rows and starts the matching
 * activity, dialog or share. onDestroy detaches the same listeners.
 */
package family.locator.find.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import family.locator.find.R;
import family.locator.find.util.AppDialogs;
import family.locator.find.util.AppFlavorUtils;
import family.locator.find.util.DialogHelper;
import family.locator.find.util.EventLogger;
import family.locator.find.common.billing.util.BillingActivity;
import family.locator.find.network.bean.UserBean;
import family.locator.find.contacts.DataManager;
import family.locator.find.thirdparty.circularimg.RoundImageView;
import family.locator.find.view.AppInfoActivity;
import family.locator.find.view.ConfigBatteryShareActivity;
import family.locator.find.view.ConfigCircleShareInfoActivity;
import family.locator.find.view.ConfigNetworkStatusShareActivity;
import family.locator.find.view.CreateCircleActivity;
import family.locator.find.view.FeedBackActivity;
import family.locator.find.view.InputCircleInvitationActivity;
import family.locator.find.view.MyGroupsActivity;
import family.locator.find.view.ProfileActivity;
import family.locator.find.view.UserGuideListActivity;

public class SettingFragment extends BaseFragment implements View.OnClickListener {

    private View joinCircleView;

    private View createCircleView;

    private RoundImageView avatarView;

    private TextView userNameView;

    private View myGroupsView;

    private View shareLocationView;

    private View internetShareView;

    private View shareAppView;

    private View rateUsView;

    private View facebookView;

    private View faqView;

    private View feedbackView;

    /**
     * The user last read by refreshUserInfo, or null when DataManager has none stored.
     */
    private UserBean user;

    private View infoView;

    /**
     * Purchase row; bindViews hides it for premium users.
     */
    private View billingView;
    private View batteryShareView;


    private void openMyGroups() {
        Intent intent = new Intent(getActivity(), MyGroupsActivity.class);
        startActivity(intent);
    }

    /**
     * Each id must exist in the layout: every view looked up here is dereferenced below without a
     * null check.
     */
    private void bindViews(View rootView) {

        joinCircleView = rootView.findViewById(R.id.join_circle_view);

        createCircleView = rootView.findViewById(R.id.create_circle_view);

        avatarView = rootView.findViewById(R.id.avatar_view);

        userNameView = rootView.findViewById(R.id.user_name_view);

        myGroupsView = rootView.findViewById(R.id.my_groups_view);

        shareLocationView = rootView.findViewById(R.id.share_location_view);

        internetShareView = rootView.findViewById(R.id.internet_share_view);
        batteryShareView = rootView.findViewById(R.id.battery_share_view);

        shareAppView = rootView.findViewById(R.id.share_app_view);

        rateUsView = rootView.findViewById(R.id.rate_us_view);

        facebookView = rootView.findViewById(R.id.facebook_view);


        billingView = rootView.findViewById(R.id.billing_view);

        faqView = rootView.findViewById(R.id.faq_view);

        feedbackView = rootView.findViewById(R.id.feedback_view);

        infoView = rootView.findViewById(R.id.info_view);

        joinCircleView.setOnClickListener(this);
        createCircleView.setOnClickListener(this);
        avatarView.setOnClickListener(this);
        myGroupsView.setOnClickListener(this);
        shareLocationView.setOnClickListener(this);
        internetShareView.setOnClickListener(this);
        batteryShareView.setOnClickListener(this);
        shareAppView.setOnClickListener(this);
        rateUsView.setOnClickListener(this);
        facebookView.setOnClickListener(this);
        billingView.setOnClickListener(this);
        faqView.setOnClickListener(this);
        feedbackView.setOnClickListener(this);
        infoView.setOnClickListener(this);
        // Premium status is read only here, so the row's visibility changes only when the view is
        // rebuilt.
        billingView.setVisibility(AppFlavorUtils.isPremiumUser(getActivity()) ? View.GONE : View.VISIBLE);

        // Runs last because it writes into userNameView and avatarView, which must already be
        // bound.
        refreshUserInfo();
    }


    private void openProfile() {
        Intent intent = new Intent(getActivity(), ProfileActivity.class);
        startActivity(intent);
    }

    private void openCreateCircle() {
        // "setting" marks this screen as the entry point, the same value openJoinCircle puts under
        // extra_from.
        CreateCircleActivity.start(getActivity(), "setting");
    }

    private void openCircleShareInfo(){
        Intent intent = new Intent(getActivity(), ConfigCircleShareInfoActivity.class);
        startActivity(intent);
    }

    private void openBatteryShare(){
        Intent intent = new Intent(getActivity(), ConfigBatteryShareActivity.class);
        startActivity(intent);
    }

    private void openNetworkStatusShare(){
        Intent intent = new Intent(getActivity(), ConfigNetworkStatusShareActivity.class);
        startActivity(intent);
    }

    private void openJoinCircle() {
        Bundle bundle = new Bundle();
        bundle.putString("extra_from", "setting");
        // The bundle carries the entry point under the extra_from key for the join screen.
        InputCircleInvitationActivity.launch(getActivity(), bundle);
    }

    private void openAppInfo() {
        Intent intent = new Intent(getActivity(), AppInfoActivity.class);
        startActivity(intent);
    }

    private void openFaq() {
        Intent intent = new Intent(getActivity(), UserGuideListActivity.class);
        startActivity(intent);
    }

    private void openFeedback() {
        Intent intent = new Intent(getActivity(), FeedBackActivity.class);
        startActivity(intent);
    }

    /**
     * extraFrom travels as the extra_from intent extra; the only caller in this class passes a
     * fixed value.
     */
    private void openBilling(String extraFrom) {
        Intent intent = new Intent(getActivity(), BillingActivity.class);
        intent.putExtra("extra_from", extraFrom);
        startActivity(intent);
    }


    /**
     * Glide shows the default head icon while loading and again if the load fails. If Glide cannot
     * start the load at all, for example with a missing or destroyed activity, the catch sets the
     * same icon directly.
     */
    private void loadAvatar(String avatarUrl) {

        try {
            RequestOptions requestOptions = new RequestOptions();
            requestOptions.placeholder(R.drawable.common_icon_head);
            requestOptions.error(R.drawable.common_icon_head);

            Glide.with(getActivity()).load(avatarUrl).apply(requestOptions).into(avatarView);

        } catch (Exception e) {
            e.printStackTrace();
            avatarView.setImageResource(R.drawable.common_icon_head);
        }

    }

    /**
     * Public so it can be called again later. When no user is stored, userNameView keeps its
     * previous text and loadAvatar receives an empty URL, which leaves the default icon path to
     * Glide.
     */
    public void refreshUserInfo() {
        String avatarUrl = "";

        user = DataManager.getInstance(getActivity()).getUserInfo();
        if (user != null) {
            userNameView.setText(user.getUserName());
            avatarUrl = user.getAvatarUrl();
        }

        loadAvatar(avatarUrl);
    }

    @Override
    public void onClick(View v) {

        // Each case is matched by view id; most cases log an event before opening their screen.
        switch (v.getId()) {
            case R.id.create_circle_view:
                EventLogger.logEvent(getActivity(),"setting_create_circle_click");
                openCreateCircle();
                break;
            case R.id.join_circle_view:
                EventLogger.logEvent(getActivity(),"setting_join_circle_click");
                openJoinCircle();
                break;
            case R.id.avatar_view:
                EventLogger.logEvent(getActivity(),"setting_edit_profile_click");
                openProfile();
                break;

            case R.id.my_groups_view:
                EventLogger.logEvent(getActivity(),"setting_my_groups_click");
                openMyGroups();
                break;
            case R.id.share_location_view:
                EventLogger.logEvent(getActivity(),"setting_share_location_click");
                openCircleShareInfo();
                break;
            // This row logs no analytics event.
            case R.id.battery_share_view:
                openBatteryShare();
                break;
            case R.id.internet_share_view:
                // Unlike the other rows, this one logs its event after starting the screen.
                openNetworkStatusShare();
                EventLogger.logEvent(getActivity(),"power_internet_share_entry_click");
                break;
            case R.id.share_app_view:
                EventLogger.logEvent(getActivity(),"setting_share_app_click");
                // Shares a fixed store link as plain text through DialogHelper.
                DialogHelper.shareText(getActivity(), "https://play.google.com/store/apps/details?id=family.locator.find.my.friends");
                break;
            case R.id.rate_us_view:
                EventLogger.logEvent(getActivity(),"setting_rate_us_click");
                new AppDialogs().showRateUsDialog(getActivity());
                break;
            case R.id.facebook_view:
                EventLogger.logEvent(getActivity(),"setting_facebook_click");
                DialogHelper.openFacebookPage(getActivity());
                break;

            case R.id.faq_view:
                EventLogger.logEvent(getActivity(),"setting_faq_click");
                openFaq();
                break;
            case R.id.feedback_view:
                EventLogger.logEvent(getActivity(),"setting_feedback_click");
                openFeedback();
                break;
            case R.id.info_view:
                EventLogger.logEvent(getActivity(),"setting_info_click");
                openAppInfo();
                break;
            case R.id.billing_view:
                // No event is logged here, and the billing screen receives a fixed source value
                // rather than one naming this screen.
                openBilling("from_join_circle");
                break;
            default:
                break;
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_setting;
    }

    @Override
    protected void setupViews(View rootView, Bundle savedInstanceState) {
        bindViews(rootView);
    }


    @Override
    public void onDestroy() {
        // Every listener set in bindViews is cleared. Each is null-checked because onDestroy can
        // run even if the view was never created.
        super.onDestroy();

        if (joinCircleView != null) {
            joinCircleView.setOnClickListener(null);
        }

        if (createCircleView != null) {
            createCircleView.setOnClickListener(null);
        }

        if (avatarView != null) {
            avatarView.setOnClickListener(null);
        }

        if (myGroupsView != null) {
            myGroupsView.setOnClickListener(null);
        }
        if (shareLocationView != null) {
            shareLocationView.setOnClickListener(null);
        }
        if (internetShareView != null) {
            internetShareView.setOnClickListener(null);
        }
        if (batteryShareView != null) {
            batteryShareView.setOnClickListener(null);
        }
        if (shareAppView != null) {
            shareAppView.setOnClickListener(null);
        }
        if (rateUsView != null) {
            rateUsView.setOnClickListener(null);
        }
        if (facebookView != null) {
            facebookView.setOnClickListener(null);
        }
        if (faqView != null) {
            faqView.setOnClickListener(null);
        }

        if (feedbackView != null) {
            feedbackView.setOnClickListener(null);
        }

        if (infoView != null) {
            infoView.setOnClickListener(null);
        }

        if (billingView != null) {
            billingView.setOnClickListener(null);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
