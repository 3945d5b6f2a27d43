/*
 * Shows the "loves" the current user has received: it shows the locally stored list at once, then
 * asks the server for entries after the newest stored timestamp and puts them in front. onCreate
 * must call initViews before loadReceivedLoves, because the adapter is only created in
 * initRecyclerView. Each fetch builds a GetLoveResponse handler that prepends the new entries,
 * saves the merged list and updates the empty view. The popup menu's clear-all item sends a
 * ClearLoveRequest, and its handler clears the adapter, shows the empty view and wipes local
 * storage only when the server confirms. Both requests carry cancel signs, and onDestroy cancels
 * them.
 */
package family.locator.find.view;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.yanzhenjie.nohttp.rest.Response;

import family.locator.find.R;
import family.locator.find.SwipeBackActivity;
import family.locator.find.contacts.DataManager;
import family.locator.find.net.ClearLoveRequest;
import family.locator.find.net.ClearLoveResponse;
import family.locator.find.net.GetLoveHistoryRequest;
import family.locator.find.net.GetLoveResponse;
import family.locator.find.http.callback.ResponseCallback;
import family.locator.find.http.request.HttpManager;
import family.locator.find.http.request.HttpTask;
import family.locator.find.network.bean.ReceivedLoveBean;
import family.locator.find.network.bean.UserBean;
import family.locator.find.thirdparty.roundedimageview.RoundedImageView;
import family.locator.find.util.EventLogger;
import family.locator.find.util.ImageLoader;
import family.locator.find.util.NetworkUtils;
import family.locator.find.util.TimeUtils;
import toast.support.compat.widget.ToastHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceivedLoveActivity extends SwipeBackActivity {
	
	/**
	 * Made visible whenever the adapter holds no entries after a fetch finishes or after a
	 * confirmed clear.
	 */
	private TextView emptyView;
	private ReceivedLoveAdapter loveAdapter;
	
	/**
	 * Needs a connection and a non-empty uid; each failed check shows a toast and returns before
	 * the progress indicator is shown.
	 */
	private void requestCancelAllLove() {
		if (!NetworkUtils.isNetworkConnected(getApplicationContext())) {
			ToastHelper.makeText(this, getString(R.string.str_noti_check_your_network), Toast.LENGTH_SHORT).show();
			return;
		}
		
		UserBean user = DataManager.getInstance(getApplicationContext()).getUserInfo();
		String uid = user != null ? user.getUid() : "";
		
		if (TextUtils.isEmpty(uid)) {
			ToastHelper.makeText(this, getString(R.string.str_location_not_available), Toast.LENGTH_SHORT).show();
			return;
		}
		showProgress();
		
		ClearLoveRequest.Builder builder = new ClearLoveRequest.Builder();
		builder.setUid(uid);
		
		HttpTask request = builder.build();
		// onDestroy cancels by this same sign.
		request.setCancelSign("empty_received_love_cancel_sign");
		request.execute(32, buildCancelAllRequest());
	}
	
	/**
	 * Sends a GetLoveHistoryRequest with the user's uid and the given timestamp; the reply is
	 * handled by buildCancelLoveRequest's handler.
	 */
	private void requestCancelLove(long lastTimestamp) {
		if (!NetworkUtils.isNetworkConnected(getApplicationContext())) {
			ToastHelper.makeText(this, getString(R.string.str_noti_check_your_network), Toast.LENGTH_SHORT).show();
			return;
		}
		
		UserBean user = DataManager.getInstance(getApplicationContext()).getUserInfo();
		String uid = user != null ? user.getUid() : "";
		
		if (TextUtils.isEmpty(uid)) {
			ToastHelper.makeText(this, getString(R.string.str_location_not_available), Toast.LENGTH_SHORT).show();
			return;
		}
		showProgress();
		
		GetLoveHistoryRequest.Builder builder = new GetLoveHistoryRequest.Builder();
		builder.setUid(uid);
		builder.setLastTimestamp(lastTimestamp);
		
		HttpTask request = builder.build();
		request.setCancelSign("received_love_cancel_sign");
		request.execute(33, buildCancelLoveRequest());
	}
	
	/**
	 * The stored list must not be null, since isEmpty is called on it; the timestamp sent is that
	 * of element 0, where appendLoves puts each fetched batch, e.g. a head timestamp of 500 sends
	 * 500 and an empty list sends 0.
	 */
	private void loadReceivedLoves() {
		List<ReceivedLoveBean.DataBean.ReceiveLoveBean> loves = DataManager.getInstance(this).getReceivedLoves();
		loveAdapter.setLoves(loves);
		
		long lastTimestamp = loves.isEmpty() ? 0 : loves.get(0).getReceive_timestamp();
		requestCancelLove(lastTimestamp);
	}
	
	/**
	 * onResponse only dismisses progress; onMessage acts only when ret is 200 and data.result is
	 * true, and a missing key throws JSONException, which leaves the list unchanged.
	 */
	private ClearLoveResponse buildCancelAllRequest() {
		ClearLoveResponse response = new ClearLoveResponse();
		response.setListener(new ResponseCallback() {
			@Override
			public void onResponse(int code, Response<String> response) {
				dismissProgress();
			}
			
			@Override
			public void onMessage(String msg) {
				try {
					JSONObject json = new JSONObject(msg);
					int ret = json.getInt("ret");
					JSONObject data = json.getJSONObject("data");
					boolean result = data.getBoolean("result");
					if (result && ret == 200) {
						// setLoves(null) empties the adapter's own list rather than setting it to
						// null, so isEmpty and getItemCount see zero.
						loveAdapter.setLoves(null);
						emptyView.setVisibility(View.VISIBLE);
						//清除本地数据
						DataManager.getInstance(ReceivedLoveActivity.this).clearReceivedLove();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// Placed after the catch, so progress is dismissed whether or not parsing
				// succeeded.
				dismissProgress();
			}
		});
		return response;
	}
	
	/**
	 * Handles the history reply: new entries go in front of the current ones, and the whole merged
	 * list returned by appendLoves is saved, so local storage holds the old and the new entries.
	 */
	private GetLoveResponse buildCancelLoveRequest() {
		GetLoveResponse response = new GetLoveResponse();
		response.setListener(new ResponseCallback() {
			@Override
			public void onResponse(int code, Response<String> response) {
				// Still shows the locally loaded entries, so the empty view only appears if
				// nothing is stored.
				emptyView.setVisibility(loveAdapter.isEmpty() ? View.VISIBLE : View.GONE);
				dismissProgress();
			}
			
			@Override
			public void onMessage(String msg) {
				try {
					Gson gson = new Gson();
					ReceivedLoveBean receivedLoveBean = gson.fromJson(msg, ReceivedLoveBean.class);
					// A null parse result throws inside the try and is caught by the generic
					// handler, leaving the list as it was.
					if (receivedLoveBean.getRet() == 200 && receivedLoveBean.getData() != null) {
						List<ReceivedLoveBean.DataBean.ReceiveLoveBean> loves =
								loveAdapter.appendLoves(receivedLoveBean.getData().getReceive_love());
						DataManager.getInstance(ReceivedLoveActivity.this).saveReceivedLove(loves);
					}
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					dismissProgress();
				}
				// Runs after finally on every outcome, so the empty view matches the list even
				// when parsing failed.
				emptyView.setVisibility(loveAdapter.isEmpty() ? View.VISIBLE : View.GONE);
			}
		});
		return response;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_received_love);
		
		// initViews creates loveAdapter, which loadReceivedLoves uses straight away.
		initViews();
		loadReceivedLoves();
		EventLogger.logEvent(this, "send_love_received");
	}
	
	private void initViews() {
		emptyView = findViewById(R.id.tv_empty);
		findViewById(R.id.img_back).setOnClickListener(v -> finish());
		ImageView moreImage = findViewById(R.id.img_more);
		PopupMenu popupMenu = new PopupMenu(this, moreImage);
		popupMenu.inflate(R.menu.received_love_menu);
		// Only the clear-all item sends a request; returning true marks every item click as
		// handled.
		popupMenu.setOnMenuItemClickListener(item -> {
			if (item.getItemId() == R.id.menu_all) {
				requestCancelAllLove();
				EventLogger.logEvent(this, "send_love_received_empty");
			}
			return true;
		});
		moreImage.setOnClickListener(v -> popupMenu.show());
		
		initRecyclerView();
	}
	
	private void initRecyclerView() {
		RecyclerView recyclerView = findViewById(R.id.rv_list);
		DividerItemDecoration decoration = new DividerItemDecoration(this, LinearLayoutManager.VERTICAL);
		Drawable dividerDrawable = getDrawable(R.drawable.history_divider_line_shape);
		// When the drawable is missing, the decoration keeps its default divider.
		if (dividerDrawable != null) {
			decoration.setDrawable(dividerDrawable);
		}
		recyclerView.addItemDecoration(decoration);
		
		LinearLayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		loveAdapter = new ReceivedLoveAdapter();
		recyclerView.setLayoutManager(manager);
		recyclerView.setAdapter(loveAdapter);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels both requests by their signs and hides any progress still showing.
		HttpManager.getInstance().cancel("received_love_cancel_sign");
		HttpManager.getInstance().cancel("empty_received_love_cancel_sign");
		dismissProgress();
	}
	
	/**
	 * Keeps its own list, created lazily; the list is null until the first setLoves or
	 * appendLoves, and isEmpty and getItemCount treat null as empty.
	 */
	private static class ReceivedLoveAdapter extends RecyclerView.Adapter<ReceivedLoveAdapter.LoveViewHolder> {
		
		private List<ReceivedLoveBean.DataBean.ReceiveLoveBean> loves;
		
		private boolean isEmpty() {
			return loves == null || loves.isEmpty();
		}
		
		/**
		 * Inserts the whole batch at index 0 in its given order, e.g. current [C] plus new [A, B]
		 * gives [A, B, C], and returns the adapter's own list rather than a copy.
		 */
		public List<ReceivedLoveBean.DataBean.ReceiveLoveBean> appendLoves(
				List<ReceivedLoveBean.DataBean.ReceiveLoveBean> newLoves) {
			if (loves == null) {
				loves = new ArrayList<>();
			}
			
			if (newLoves != null) {
				loves.addAll(0, newLoves);
			}
			notifyDataSetChanged();
			return loves;
		}
		
		@Override
		public void onBindViewHolder(@NonNull ReceivedLoveAdapter.LoveViewHolder holder, int position) {
			ReceivedLoveBean.DataBean.ReceiveLoveBean love = loves.get(position);
			// The timestamp is multiplied by 1000L to turn seconds into milliseconds using long
			// arithmetic, then formatted as year.month.day.
			holder.dateText.setText(TimeUtils.formatDate(love.getReceive_timestamp() * 1000L, "yyyy.MM.dd"));
			ImageLoader.loadImage(holder.avatarImage, love.getUser_info().getAvatarUrl());
			holder.loveText.setText(love.getLove_text());
			holder.levelText.setText(String.valueOf(love.getLove_level()));
		}
		
		@NonNull
		@Override
		public LoveViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.received_love_item_layout, parent, false);
			return new LoveViewHolder(itemView);
		}
		
		/**
		 * Copies the given entries into the adapter's own list; null clears it.
		 */
		public void setLoves(List<ReceivedLoveBean.DataBean.ReceiveLoveBean> loves) {
			if (this.loves == null) {
				this.loves = new ArrayList<>();
			}
			this.loves.clear();
			if (loves != null) {
				this.loves.addAll(loves);
			}
			notifyDataSetChanged();
		}
		
		@Override
		public int getItemCount() {
			return loves == null ? 0 : loves.size();
		}
		
		/**
		 * Looks up the row's four views once so binding does no findViewById calls.
		 */
		private static class LoveViewHolder extends RecyclerView.ViewHolder {
			
			private RoundedImageView avatarImage;
			private TextView dateText;
			private TextView loveText;
			private TextView levelText;
			
			public LoveViewHolder(@NonNull View itemView) {
				super(itemView);
				avatarImage = itemView.findViewById(R.id.img_avatar);
				dateText = itemView.findViewById(R.id.tv_time);
				loveText = itemView.findViewById(R.id.tv_text);
				levelText = itemView.findViewById(R.id.tv_level);
			}
		}
	}
}
