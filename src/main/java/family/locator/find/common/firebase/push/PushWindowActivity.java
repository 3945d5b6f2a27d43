/*
 * Shows a pushed PushData as a popup: an image, title, version label, and multi-line message, plus
 * an action button that opens the pushed URL. onCreate reads the PushData parcelable from the
 * launching intent and falls back to an empty PushData, so initViews always has a non-null object
 * to read. Close finishes the activity.
 */
package family.locator.find.common.firebase.push;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

import family.locator.find.R;

public class PushWindowActivity extends Activity {
    private PushData pushData;

    private ImageView imageView;
    private TextView titleView,messageView,versionView;
    private Button actionButton;

    private void initViews() {
        imageView = findViewById(R.id.push_image);
        titleView = findViewById(R.id.push_title);
        messageView = findViewById(R.id.push_message);
        versionView = findViewById(R.id.push_version);
        actionButton = findViewById(R.id.button_push_action);

        // Glide shows the default avatar as a placeholder while the remote image loads. Without an
        // image URL, the default is set directly. A failure here is logged and the rest of the
        // view still fills in.
        try {
            if (!TextUtils.isEmpty(pushData.imageUrl) && pushData.imageUrl != "") {

                RequestOptions requestOptions = new RequestOptions();
                requestOptions.placeholder(R.drawable.ic_push_avatar_default);

                RequestBuilder<Drawable> requestBuilder = Glide.with(this).load(pushData.imageUrl);

                requestBuilder.apply(requestOptions);
                requestBuilder.into(imageView);

            } else {
                imageView.setImageResource(R.drawable.ic_push_avatar_default);
            }
        } catch (Exception e) {
            Log.w("PushWindowActivity"," exception happens " + e.getMessage());
        }

        titleView.setText(pushData.title);
        versionView.setText("V"+pushData.versionName);
        versionView.setVisibility(View.VISIBLE);

        String message = "";
        if (!TextUtils.isEmpty(pushData.content)) {
            // The content uses ';' as a line separator. "a;b;c" becomes "a\nb\nc", with no newline
            // after the last part. Because String.split drops trailing empty strings, "a;b;" also
            // gives "a\nb".
            String[] lines = pushData.content.split(";");
            if (lines != null) {
                int index = 0;
                for (String subStr : lines) {
                    message += subStr;
                    index++;
                    if (index != lines.length) {
                        message += "\n";
                    }
                }

            }
        }

        messageView.setText(message);
        actionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The URL goes to whatever app handles ACTION_VIEW. If no app can handle it, the
                // exception is caught and the popup stays open.
                Uri uri = Uri.parse(pushData.url);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_push_window);

        Intent intent = getIntent();
        if (null != intent) {
            // When the extra is absent, pushData stays null and is replaced below, so the views
            // show empty or null fields instead of crashing.
            this.pushData = intent.getParcelableExtra(PushData.EXTRA_PUSH_DATA);
        }

        if (null == pushData) {
            pushData = new PushData();
        }

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
