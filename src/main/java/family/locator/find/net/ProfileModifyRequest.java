/*
 * Builds the signed POST that updates a user's profile: name, avatar URL and a share flag. The
 * builder's values are copied into fields and toString reports them. The constructor adds the
 * three auth headers and then the four form fields, followed by an md5 over all four and the
 * CipherUtils key.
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

public class ProfileModifyRequest extends HttpTask<ProfileResponse> {
	private String uid = "";
	private String username = "";
	private String avatarUrl = "";
	/**
	 * Defaults to false when setShare is never called.
	 */
	private boolean share;

	private ProfileModifyRequest(Builder builder) {
		super("https://api.app.example/api/v1/android/ProfileModify" , RequestMethod.POST);
		uid = builder.uid;
		username = builder.username;
		avatarUrl = builder.avatarUrl;
		share = builder.share;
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
		request.add("username",username);
		request.add("avatar_url",avatarUrl);
		// The flag is added as a boolean here, while the hash below uses its string form.
		request.add("share",share);
		// Concatenation turns the boolean into "true" or "false". For example, uid "7", name
		// "Ann", avatar "a.png" and share true hash "7Anna.pngtrue" followed by the key.
		md5 = HttpSettings.md5((uid + username + avatarUrl + share + CipherUtils.getCipherKeyFromJNI()).getBytes());
		request.add("md5",md5);
	}

	@Override
	public String toString() {
		return "NetProfileRequest{" +
				"; uid = " + uid +
				"; user_name = " + username +
				"; avatar_url = " + avatarUrl +
				"; share = " + share +
				"}";
	}

	/**
	 * String fields default to "", so an unset name or avatar contributes nothing to the hash.
	 */
	public static class Builder {
		private String uid = "";
		private String username = "";
		private String avatarUrl = "";
		private boolean share;

		public Builder setUid(String uid) {
			this.uid = uid;
			return this;
		}

		public Builder setUsername(String username) {
			this.username = username;
			return this;
		}

		public Builder setAvatarUrl(String avatarUrl) {
			this.avatarUrl = avatarUrl;
			return this;
		}

		public Builder setShare(boolean share) {
			this.share = share;
			return this;
		}

		public ProfileModifyRequest build() {
			return new ProfileModifyRequest(this);
		}
	}
}
