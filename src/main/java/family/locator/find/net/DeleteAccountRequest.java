/*
 * Builds the signed POST that deletes a user, identified only by uid. The constructor stamps the
 * current time into the headers and hashes it with uid and the CipherUtils key into RANDKEY. The
 * body carries uid and a second hash.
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

public class DeleteAccountRequest extends HttpTask<DeleteAccountCallback> {
	private String uid = "";

	private DeleteAccountRequest(Builder builder) {
		super("https://api.app.example/api/v1/android/DeleteUser", RequestMethod.POST);
		uid = builder.uid;
		DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		Calendar calendar = Calendar.getInstance();
		String timestamp = dateFormat.format(calendar.getTime());
		// This hash changes each second because the timestamp is part of its input.
		String randkey = HttpSettings.md5((uid + timestamp + CipherUtils.getCipherKeyFromJNI()).getBytes());
		String md5 ;
		// 设置头
		request.addHeader("UID", uid);
		request.addHeader("TIMESTAMP", timestamp);
		request.addHeader("RANDKEY", randkey);
		//设置参数
		request.add("uid",uid);
		// This signature covers only uid and the key, with no timestamp. Every call for the same
		// uid therefore sends the same md5 value.
		md5 = HttpSettings.md5((uid + CipherUtils.getCipherKeyFromJNI()).getBytes());
		request.add("md5",md5);
	}

	@Override
	public String toString() {
		return "NetDeleteAccountResponse{" +
				"; uid = " + uid + "}";
	}

	public static class Builder {
		private String uid = "";

		public Builder setUid(String uid) {
			this.uid = uid;
			return this;
		}

		public DeleteAccountRequest build() {
			return new DeleteAccountRequest(this);
		}
	}
}
