/*
 * Builds the signed POST that sets whether region entry and exit pushes are enabled for one member
 * of a group. The builder collects ids and two flags, and the constructor copies them into fields.
 * It then adds the three auth headers, four id fields, the two flags and an md5 field. The md5 is
 * computed from the ids and the CipherUtils key.
 */
package family.locator.find.net;

import com.cipher.CipherUtils;
import com.yanzhenjie.nohttp.RequestMethod;

import family.locator.find.http.request.HttpTask;
import family.locator.find.util.HttpSettings;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class UpdateRegionNotifyRequest extends HttpTask<UpdateRegionNotifyCallback> {
	private String uid = "";
	private String gid = "";
	private String regionId = "";
	private String memberUid = "";
	/**
	 * Both flags default to true in the builder as well, so an unconfigured request turns both
	 * notifications on.
	 */
	private boolean regionPushIn = true;
	private boolean regionPushOut = true;

	private UpdateRegionNotifyRequest(Builder builder) {
		super("https://api.app.example/api/v1/android/UpdateUserRegionNotify", RequestMethod.POST);
		uid = builder.uid;
		gid = builder.gid;
		regionId = builder.regionId;
		memberUid = builder.memberUid;
		regionPushIn = builder.regionPushIn;
		regionPushOut = builder.regionPushOut;
		DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		Calendar calendar = Calendar.getInstance();
		String timestamp = dateFormat.format(calendar.getTime());
		String randkey = HttpSettings.md5((uid + timestamp + CipherUtils.getCipherKeyFromJNI()).getBytes());
		String md5 ;
		// 设置头
		request.addHeader("UID", uid);
		request.addHeader("TIMESTAMP", timestamp);
		request.addHeader("RANDKEY", randkey);
		//设置参数
		request.add("uid",uid);
		request.add("gid",gid);
		request.add("region_id",regionId);
		request.add("member_uid",memberUid);
		// The flags travel as integers, 1 for true and 0 for false. For example, push-in false and
		// push-out true send region_push_in 0 and region_push_out 1.
		request.add("region_push_in",regionPushIn ? 1 : 0);
		request.add("region_push_out",regionPushOut ? 1 : 0);
		// The hash covers uid, gid, regionId and memberUid in that order, but not the two flags.
		// For example, "7", "3", "r1" and "9" hash "73r19" followed by the key.
		md5 = HttpSettings.md5((uid + gid + regionId + memberUid + CipherUtils.getCipherKeyFromJNI()).getBytes());
		request.add("md5",md5);
	}

	@Override
	public String toString() {
		return "NetAllRegionNotifyConfigRequest{" +
				"; uid = " + uid +
				"; gid = " + gid +
				"; regionId = " + regionId +
				"; member_uid = " + memberUid +
				"; region_push_in = " + regionPushIn +
				"; region_push_out = " + regionPushOut +
				"}";
	}

	/**
	 * String ids default to "", so any unset id contributes nothing to the hashed string.
	 */
	public static class Builder {
		private String uid = "";
		private String gid = "";
		private String regionId = "";
		private String memberUid = "";
		private boolean regionPushIn = true;
		private boolean regionPushOut = true;
		public Builder setUid(String uid) {
			this.uid = uid;
			return this;
		}

		public Builder setGid(String gid) {
			this.gid = gid;
			return this;
		}

		public Builder setRegionId(String regionId) {
			this.regionId = regionId;
			return this;
		}

		public Builder setMemberUid(String memberUid) {
			this.memberUid = memberUid;
			return this;
		}

		public Builder setRegionPushIn(boolean regionPushIn) {
			this.regionPushIn = regionPushIn;
			return this;
		}

		public Builder setRegionPushOut(boolean regionPushOut) {
			this.regionPushOut = regionPushOut;
			return this;
		}

		public UpdateRegionNotifyRequest build() {
			return new UpdateRegionNotifyRequest(this);
		}
	}
}
