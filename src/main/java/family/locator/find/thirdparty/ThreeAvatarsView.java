/*
 * A compound view that shows a group's avatars: one avatar filling the view for zero or one
 * member, two avatars for two members, and for three or more, three avatar views plus a text with
 * the count of members beyond two. init inflates the layout and styles the count text from XML
 * attributes, then sizes the avatars on the first global layout, using two thirds of the view's
 * smaller side unless the threeAvatarsBorderWidth attribute gives a size. setGroupId reads the
 * group from DataManager, sorts the members by join time and passes the first two avatar URLs and
 * the member count to setAvatars, which loads images with Glide. mNoMoreThanOne, set by
 * setAvatars, changes how the first avatar is sized and whether setChecked gives it the accent
 * border.
 */
package family.locator.find.thirdparty;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import family.locator.find.R;

import family.locator.find.network.bean.GroupDetailsBean;
import family.locator.find.network.bean.GroupUserBean;
import family.locator.find.contacts.DataManager;
import family.locator.find.thirdparty.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ThreeAvatarsView extends FrameLayout {
    private ConstraintLayout mContainer;
    private RoundedImageView mAvatar0;
    private RoundedImageView mAvatar1;
    private RoundedImageView mAvatar2;
    private TextView mExtraNumTv;
    private ImageView mCheckedIv;
    private Context mContext;
    private boolean mNoMoreThanOne = false; // 设置1张或0张时，撑满单个头像控件

    /**
     * Stays -1 until the first layout sets the avatar size; makeAvatar0NormalSize does nothing
     * before then.
     */
    private int normalAvatarSize = -1;

    public ThreeAvatarsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.layout_three_avatars, this);
        mContainer = findViewById(R.id.container);
        mAvatar0 = findViewById(R.id.avatar0);
        mAvatar1 = findViewById(R.id.avatar1);
        mAvatar2 = findViewById(R.id.avatar2);
        mExtraNumTv = findViewById(R.id.extra_num_text);
        mCheckedIv = findViewById(R.id.checked_icon);

        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                family.locator.find.my.friends.R.styleable.ThreeAvatarsView);
        // Count text size and color come from XML, with 15 and white as the defaults.
        float textSize = typedArray.getDimensionPixelSize(R.styleable.ThreeAvatarsView_threeAvatarsTextSize, 15);
        int textColor = typedArray.getColor(R.styleable.ThreeAvatarsView_threeAvatarsTextColor, Color.WHITE);
        mExtraNumTv.setTextSize(textSize);
        mExtraNumTv.setTextColor(textColor);

        // View布局完成前无法获取宽、高，所以在全局布局回调中读取后再设置头像尺寸
        final boolean[] isLayout = {false};
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on its first call, so later layouts do not resize
                // the avatars.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (isLayout[0]) {
                    return;
                }
                isLayout[0] = true;
                int minWidth = Math.min(getHeight(), getWidth());
                // Example: a 90 x 120 view gives a smaller side of 90 and avatars of 60 px.
                int avatarSize = minWidth * 2 / 3;
                // The attribute, when set, replaces the computed size.
                avatarSize = typedArray.getDimensionPixelSize(R.styleable.ThreeAvatarsView_threeAvatarsBorderWidth, avatarSize);
                setAvatarSize(avatarSize);
                // The attributes stay open until here because the size attribute is read only
                // after the first layout.
                typedArray.recycle();
            }
        });
    }

    private void makeAvatar0CenterHorizontal(boolean isCenterHorizontal) {
        // Restores the fixed size, since a zero or one member layout may have made the first
        // avatar fill the parent.
        makeAvatar0NormalSize();
        ConstraintSet constraintSet = new ConstraintSet();
        // The container's current constraints are copied, the START link of the first avatar is
        // changed, and the result is written back.
        constraintSet.clone(mContainer);
        constraintSet.connect(mAvatar0.getId(), ConstraintSet.START, isCenterHorizontal ? ConstraintLayout.LayoutParams.PARENT_ID : -1, ConstraintSet.START);
        constraintSet.applyTo(mContainer);
    }

    private void makeAvatar0MatchParent() {
        ViewGroup.LayoutParams params = mAvatar0.getLayoutParams();
        params.height = ConstraintLayout.LayoutParams.MATCH_PARENT;
        params.width = ConstraintLayout.LayoutParams.MATCH_PARENT;
        mAvatar0.setLayoutParams(params);
    }

    private void makeAvatar0NormalSize() {
        if (normalAvatarSize == -1) {
            // 尚未执行setAvatarSize()
            return;
        }
        ViewGroup.LayoutParams params = mAvatar0.getLayoutParams();
        params.width = normalAvatarSize;
        params.height = normalAvatarSize;
        mAvatar0.setLayoutParams(params);
    }

    private void setAvatarSize(int size) {
        normalAvatarSize = size;
        ViewGroup.LayoutParams params0 = mAvatar0.getLayoutParams();
        // With zero or one member, the first avatar fills the container instead of taking the
        // normal size.
        params0.height = mNoMoreThanOne ? ConstraintLayout.LayoutParams.MATCH_PARENT : size;
        params0.width = mNoMoreThanOne ? ConstraintLayout.LayoutParams.MATCH_PARENT : size;
        mAvatar0.setLayoutParams(params0);

        ViewGroup.LayoutParams params1 = mAvatar1.getLayoutParams();
        params1.height = size;
        params1.width = size;
        mAvatar1.setLayoutParams(params1);

        ViewGroup.LayoutParams params2 = mAvatar2.getLayoutParams();
        params2.height = size;
        params2.width = size;
        mAvatar2.setLayoutParams(params2);
    }

    private void setGone(View... view) {
        for (View v : view) {
            v.setVisibility(GONE);
        }
    }

    private void setImage(RoundedImageView riv, Object image) {
        // The grey people drawable is shown while an image loads and also when loading fails.
        RequestOptions options = new RequestOptions().error(R.drawable.ic_grey_people)
                .placeholder(R.drawable.ic_grey_people);
        RequestBuilder<Drawable> requestBuilder = Glide
                .with(riv.getContext())
                .load(image);
        requestBuilder.apply(options);
        requestBuilder.into(riv);
    }

    private void setVisible(View... view) {
        for (View v : view) {
            v.setVisibility(VISIBLE);
        }
    }

    public void noData() {
        setAvatars(new ArrayList<>(), 0);
    }

    public void setAvatars(List<String> urls, int memberNum) {
        // This flag is read later by setChecked and by the first layout's sizing.
        mNoMoreThanOne = memberNum <= 1 ? true : false;
        switch (memberNum) {
            case 0: {
                makeAvatar0MatchParent();
                setImage(mAvatar0, R.drawable.ic_grey_people);
                setGone(mAvatar1, mAvatar2, mExtraNumTv);
                setVisible(mAvatar0);
            }
            break;
            case 1: {
                makeAvatar0MatchParent();
                // With one member, urls must hold at least one entry.
                setImage(mAvatar0, urls.get(0));
                setGone(mAvatar1, mAvatar2, mExtraNumTv);
                setVisible(mAvatar0);
            }
            break;
            case 2: {
                makeAvatar0CenterHorizontal(false);
                setImage(mAvatar0, urls.get(0));
                setImage(mAvatar1, urls.get(1));
                setGone(mAvatar2, mExtraNumTv);
                setVisible(mAvatar0, mAvatar1);
            }
            break;
            // Three or more members: the first two avatars get images and the text shows the
            // remaining count.
            default: {
                makeAvatar0CenterHorizontal(true);
                setImage(mAvatar0, urls.get(0));
                setImage(mAvatar1, urls.get(1));
                // Example: with 5 members the text is formatted with 3.
                mExtraNumTv.setText(mContext.getString(R.string.extra_member_count, memberNum - 2));
                setVisible(mAvatar0, mAvatar1, mAvatar2, mExtraNumTv);
            }
        }
    }

    public void setChecked(boolean isChecked) {
        mCheckedIv.setVisibility(isChecked ? VISIBLE : INVISIBLE);
        // The accent border is shown only in the single-avatar layout; otherwise the border stays
        // white.
        mAvatar0.setBorderColor(isChecked && mNoMoreThanOne
                ? getContext().getColor(R.color.colorAccent)
                : getContext().getColor(R.color.white));
    }

    public void setGroupId(String groupId) {
        GroupDetailsBean.GroupDetailsData groupDetailData = DataManager.getInstance(mContext).getGroupDetails(groupId);
        if (groupDetailData == null) {
            noData();
            return;
        }
        List<GroupUserBean> groupUsersInfo = groupDetailData.getGroupUsersInfo();
        if (groupUsersInfo == null || groupUsersInfo.isEmpty()) {
            noData();
            return;
        }
        // Sorts the list returned by getGroupUsersInfo by ascending join time, so the earliest
        // members are shown first.
        Collections.sort(groupUsersInfo, (o1, o2) ->
                Long.compare(o1.getUserInfo().getJoinGroupTime(), o2.getUserInfo().getJoinGroupTime()));
        List<String> imgs = new ArrayList<>();
        // At most two URLs are taken, while the full member count is passed on for the extra-count
        // text.
        for (int i = 0; i < groupUsersInfo.size() && i < 2; i++) {
            imgs.add(groupUsersInfo.get(i).getUserInfo().getAvatarUrl());
        }
        setAvatars(imgs, groupUsersInfo.size());
    }
}
