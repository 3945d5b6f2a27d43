/*
 * Builds the signed multipart POST that uploads a user's avatar image. Unlike the other requests,
 * it goes to a separate upload host. The builder supplies uid and a local image path. The
 * constructor adds the UID, TIMESTAMP and RANDKEY headers and then the uid, image and md5 fields.
 */
package family.locator.find.net;

import com.cipher.CipherUtils;
import com.yanzhenjie.nohttp.RequestMethod;

import family.locator.find.http.request.HttpTask;
import family.locator.find.util.HttpSettings;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class UploadAvatarRequest extends HttpTask<UploadAvatarResponse> {
	private String uid = "";
	private String imagePath = "";

	private UploadAvatarRequest(Builder builder) {
		super("https://files.app.example/upload/upload_avatar.php" , RequestMethod.POST);
		uid = builder.uid;
		imagePath = builder.imagePath;
		DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		Calendar calendar = Calendar.getInstance();
		String timestamp = dateFormat.format(calendar.getTime());
		// This header hash covers uid, the 14-digit timestamp and the key. It is the same recipe
		// used by every request here.
		String randkey = HttpSettings.md5((uid + timestamp + CipherUtils.getCipherKeyFromJNI()).getBytes());
		String md5 ;
		// 设置头
		request.addHeader("UID", uid);
		request.addHeader("TIMESTAMP", timestamp);
		request.addHeader("RANDKEY", randkey);
		//设置参数
		request.add("uid",uid);
		// The path string is wrapped in a File at build time. The "image" part carries whatever
		// file that path names.
		request.add("image", new File(imagePath));
		// The signature covers only uid and the key. The image itself is not part of either hash.
		md5 = HttpSettings.md5((uid + CipherUtils.getCipherKeyFromJNI()).getBytes());
		request.add("md5",md5);
	}

	@Override
	public String toString() {
		return "NetProfileRequest{" +
				"; uid = " + uid +
				"; image = " + imagePath +
				"}";
	}

	/**
	 * Both values default to "". An unset path becomes a File built from an empty path.
	 */
	public static class Builder {
		private String uid = "";
		private String imagePath = "";

		public Builder setUid(String uid) {
			this.uid = uid;
			return this;
		}

		public Builder setImagePath(String imagePath) {
			this.imagePath = imagePath;
			return this;
		}

		public UploadAvatarRequest build() {
			return new UploadAvatarRequest(this);
		}
	}
}
