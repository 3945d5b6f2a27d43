/*
 * Runs first-time profile setup against the test backend with native graphics, so real bitmaps are
 * encoded, cropped and decoded. pickAndCrop answers the gallery pick with an 80 by 40 PNG, lets
 * the delayed crop start, runs UCropActivity and feeds its result back. The test then waits for
 * the avatar upload and saves a name. It checks the server's user record, the size of the uploaded
 * image and the move to MainActivity. pickAndCrop is static and takes the button id, so other
 * screen tests can call it.
 */
package family.locator.find.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.yalantis.ucrop.UCropActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

import family.locator.find.Calls;
import family.locator.find.MainActivity;
import family.locator.find.R;
import family.locator.find.TestBackend;
import family.locator.find.contacts.DataManager;
import family.locator.find.helper.permission.PermissionUtils;

/** First-time profile setup after the first sign-in: photo pick, square crop, upload, ProfileModify. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditProfileActivityTest {
    @Rule
    public final TestBackend.Server server = new TestBackend.Server();

    @Before
    public void startServer() throws Exception {
        // this screen has no endless animation: frames run at once, so its views are attached
        org.robolectric.shadows.ShadowChoreographer.setPaused(false);
    }

    /** Picks a picture from the gallery, lets the crop screen answer, and returns to the screen. */
    static void pickAndCrop(Activity screen, int button) throws Exception {
        // The storage permissions are granted first, so the click below starts the pick intent
        // asserted next.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtils.storagePermissions);
        // the gallery's answer: a picture 80 x 40
        Uri photo = Uri.parse("content://media/external/images/media/1");
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // The source is wider than it is tall, so a square crop of it must come out 40 by 40.
        Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Registers the PNG bytes for the photo URI, so the app can open it through the content
        // resolver.
        shadowOf(screen.getContentResolver()).registerInputStream(photo, new java.io.ByteArrayInputStream(png.toByteArray()));
        screen.findViewById(button).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Answers the pick with RESULT_OK and the photo URI as its data.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        // the crop starts 200 ms after the picker answers (frames run with the clock)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent crop = shadowOf(screen).getNextStartedActivity();
        UCropActivity cropScreen = Robolectric.buildActivity(UCropActivity.class, crop).setup().get();
        // The crop screen's result code and intent are passed back to the screen as the crop's
        // answer.
        shadowOf(screen).receiveResult(crop, shadowOf(cropScreen).getResultCode(), shadowOf(cropScreen).getResultIntent());
    }

    @Test
    public void newUserPicksASquarePhotoNamesThemselfAndGoesOnToTheMainScreen() throws Exception {
        // Signs in with an empty username.
        TestBackend.signInApp(RuntimeEnvironment.getApplication(), "eve", "");
        EditProfileActivity activity = Robolectric.buildActivity(EditProfileActivity.class).setup().get();

        pickAndCrop(activity, R.id.ib_edit);
        // The upload has finished once the cached profile holds an avatar URL.
        Calls.waitFor(() -> !android.text.TextUtils.isEmpty(DataManager.getInstance(activity).getProfile().getAvatarUrl()));
        ((EditText) activity.findViewById(R.id.edittext)).setText("Eve");
        activity.findViewById(R.id.savebutton).performClick();
        // Saving sends the name, and the screen finishes afterwards.
        Calls.waitFor(activity::isFinishing);

        assertEquals("Eve", server.user("eve").get("username").getAsString());
        String avatarUrl = server.user("eve").get("avatar_url").getAsString();
        // Fetches the image from the avatar URL the server stored and decodes it.
        try (InputStream in = new URL(avatarUrl).openStream()) {
            Bitmap avatar = BitmapFactory.decodeStream(in);
            // The result is 40 by 40: the 80 by 40 pick was cropped to a square on its shorter
            // side.
            assertEquals(40, avatar.getWidth());
            assertEquals(40, avatar.getHeight());
        }
        // The profile no longer needs editing, and the screen moves on to the main screen.
        assertTrue(!DataManager.getInstance(activity).needEditProfile());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
