/*
 * Builds the signed POST that joins a user to a group with an invite code. Builder values are
 * copied into fields, and toString reports them. The constructor adds the UID, TIMESTAMP and
 * RANDKEY headers, then the form fields uid, gid and invite_code. It then adds an md5 field that
 * covers all three form fields and the CipherUtils key.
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

public class JoinCircleRequest extends HttpTask<JoinCircleCallback> {
	private String uid = "";
	private String gid = "";
	private String inviteCode = "";

	private JoinCircleRequest(Builder builder) {
		super("https://api.app.example/api/v1/android/JoinGroup", RequestMethod.POST);
		uid = builder.uid;
		gid = builder.gid;
		inviteCode = builder.inviteCode;
		DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		Calendar calendar = Calendar.getInstance();
		String timestamp = dateFormat.format(calendar.getTime());
		// RANDKEY ties the request to the second it was built. The same uid built a second later
		// gives a different hash.
		String randkey = HttpSettings.md5((uid + timestamp + CipherUtils.getCipherKeyFromJNI()).getBytes());
		String md5 ;
		// 设置头
		request.addHeader("UID", uid);
		request.addHeader("TIMESTAMP", timestamp);
		request.addHeader("RANDKEY", randkey);
		//设置参数
		request.add("uid",uid);
		request.add("gid",gid);
		request.add("invite_code",inviteCode);
		// Order matters, and there is no separator. For example, uid "7", gid "3" and code "AB12"
		// hash "73AB12" followed by the key.
		md5 = HttpSettings.md5((uid + gid + inviteCode + CipherUtils.getCipherKeyFromJNI()).getBytes());
		request.add("md5",md5);
	}

	@Override
	public String toString() {
		return "NetJoinCircleRequest{" +
				"; uid = " + uid +
				"; gid = " + gid +
				"; invite_code = " + inviteCode +
				"}";
	}

	/**
	 * All three values default to "". An unset gid or code therefore drops out of the hashed
	 * string instead of adding text.
	 */
	public static class Builder {
		private String uid = "";
		private String gid = "";
		private String inviteCode = "";

		public Builder setGid(String gid) {
			this.gid = gid;
			return this;
		}

		public Builder setInviteCode(String inviteCode) {
			this.inviteCode = inviteCode;
			return this;
		}

		public Builder setUid(String uid) {
			this.uid = uid;
			return this;
		}

		public JoinCircleRequest build() {
			return new JoinCircleRequest(this);
		}
	}
}
