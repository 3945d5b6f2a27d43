/*
 * Builds the signed POST that asks the server to push an invitation. The builder collects uid,
 * gid, the invitee's mail and number, and an invite URL, and the constructor copies them into
 * locals. The constructor then writes the three auth headers and the five form fields. The RANDKEY
 * header hashes uid, timestamp and key, and the md5 field hashes uid, gid and key.
 */
package family.locator.find.net;

import com.cipher.CipherUtils;
import com.yanzhenjie.nohttp.RequestMethod;

import family.locator.find.http.request.HttpTask;
import family.locator.find.util.Logger;
import family.locator.find.util.HttpSettings;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class InvitePushRequest extends HttpTask<InvitePushCallback> {
	private InvitePushRequest(Builder builder) {
		super("https://api.app.example/api/v1/InvitePush" , RequestMethod.POST);
		String uid = builder.uid;
		String gid = builder.gid;
		String user_mail = builder.userMail;
		String user_num = builder.userNum;
		String invite_url = builder.inviteUrl;
		int type = builder.type;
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
		request.add("user_mail",user_mail);
		request.add("user_num",user_num);
		request.add("invite_url",invite_url);
		// Mail, number and URL are sent but are not part of this hash. For example, uid "7" and
		// gid "3" hash "73" followed by the key.
		md5 = HttpSettings.md5((uid + gid + CipherUtils.getCipherKeyFromJNI()).getBytes());
		request.add("md5",md5);
		Logger.logDebug(md5);

	}

	/**
	 * Unlike the other builders, these fields start as null. If uid or gid is never set, string
	 * concatenation writes "null" into the hashed text, so uid unset with gid "3" hashes "null3"
	 * followed by the key.
	 */
	public static class Builder{
		private int type;
		private String gid;
		private String uid;
		private String userMail;
		private String userNum;
		private String inviteUrl;
		public Builder setType(int type){
			this.type = type;
			return this;
		}

		public Builder setUid(String uid){
			this.uid = uid;
			return  this;
		}

		public Builder setGid(String gid){
			this.gid = gid;
			return  this;
		}

		public Builder setUserMail(String userMail){
			this.userMail = userMail;
			return this;
		}

		public Builder setUserNum(String userNum){
			this.userNum = userNum;
			return this;
		}

		public Builder setInviteUrl(String s){
			this.inviteUrl = s;
			return this;
		}

		public InvitePushRequest build(){
			return new InvitePushRequest(this);
		}

	}
}
