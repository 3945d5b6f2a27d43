/*
 * Drives the contacts tab of MainActivity against an in-memory Contacts provider and the
 * TestBackend server. The tests cover permission gating, listing contacts, marking circle members
 * and filtering by search. setUp resets ContactsLoader's static instance and registers the fake
 * provider under the contacts authority. It then inserts Bob, who has a phone number and an e-mail
 * address, and Carol, who has a phone number only. In the first test Bob also signs up on the
 * backend with the same phone number and joins Ann's circle. His row is then expected to show an
 * address link instead of an invite.
 */
package family.locator.find.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import family.locator.find.Calls;
import family.locator.find.R;
import family.locator.find.MainActivity;
import family.locator.find.TestBackend;
import family.locator.find.contacts.ContactsLoader;
import family.locator.find.contacts.DataManager;
import family.locator.find.net.SignInRequest;
import family.locator.find.net.SignInResponse;
import family.locator.find.view.LocationDetailActivity;

@RunWith(RobolectricTestRunner.class)
public class ContactFragmentTest {
    /**
     * JUnit applies this rule around each test, so every test runs against its own
     * TestBackend.Server.
     */
    @Rule
    public final TestBackend.Server server = new TestBackend.Server();
    private MainActivity host;

    @Before
    public void setUp() throws Exception {
        // ContactsLoader is a process-wide singleton that would keep an earlier test's Application.
        java.lang.reflect.Field loader = ContactsLoader.class.getDeclaredField("instance");
        // The field is looked up by the name instance, so renaming it in ContactsLoader makes
        // getDeclaredField throw; setAccessible lets the write through whatever its access
        // modifier is.
        loader.setAccessible(true);
        loader.set(null, null);
        // Registering under ContactsContract.AUTHORITY routes the app's queries on the contacts
        // URIs to the Contacts class below.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // Bob's number here is the user number he registers with in the first test.
        addContact("1", "Bob", "+15550100", "bob@example.com");
        addContact("2", "Carol", "+15550199", null);
    }

    @Test
    public void listsContactsOnceAllowedAndMarksCircleMembers() {
        // Bob registers as another device would, through a real SignInRequest whose response
        // reports to the Calls listener; await blocks until that answer arrives.
        SignInResponse response = new SignInResponse();
        Calls bob = new Calls();
        response.setListener(bob);
        new SignInRequest.Builder().setUid("bob").setUsername("Bob").setUuid("uuid-bob").setUserSource("Google")
                .setUserNum("+15550100").setReceipt("").build().execute(1, response);
        bob.await();
        TestBackend.signIn("ann", "Ann");
        // Ann creates Family and adds Bob, and only then signs in within the app, so the circle is
        // there when the app loads her circles.
        TestBackend.joinCircle("ann", TestBackend.createCircle("ann", "Family"), "bob");
        TestBackend.signInApp(RuntimeEnvironment.getApplication(), "ann", "Ann");

        openContactsTab();
        // READ_CONTACTS has not been granted yet, so the tab opens on the permission-denied view.
        assertEquals(View.VISIBLE, host.findViewById(R.id.permission_denied_view).getVisibility());
        // The circle details must have loaded before access is granted, because the rows use them
        // to tell members from people to invite.
        Calls.waitFor(() -> DataManager.getInstance(host).getAllGroupDetails() != null);
        host.findViewById(R.id.allow_access_view).performClick();
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(host).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric does not answer a permission request by itself, so the test grants the
        // permission and then delivers the result with the request code that the activity used.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        host.onRequestPermissionsResult(shadowOf(host).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});

        // Bob is expected at row 0 and Carol at row 1.
        ListView list = shown(2);
        View bobRow = list.getChildAt(0);
        assertEquals("Bob", ((TextView) bobRow.findViewById(R.id.tv_contact_name)).getText().toString());
        assertEquals(View.VISIBLE, bobRow.findViewById(R.id.tv_address).getVisibility());
        assertEquals(View.GONE, bobRow.findViewById(R.id.tv_invite).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.tv_invite).getVisibility());
        // Tapping the address opens LocationDetailActivity and records Bob's circle entry as the
        // selected group user.
        bobRow.findViewById(R.id.tv_address).performClick();
        assertEquals(LocationDetailActivity.class.getName(),
                shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        assertEquals("bob", DataManager.getInstance(host).getSelectedGroupUser().getUserInfo().getUid());
        bobRow.findViewById(R.id.rounded_iv_avatar).performClick();
        // The avatar opens the contact through its lookup URI; path segment 2 is the lookup key
        // written by addContact, lookup-1 for contact 1.
        assertEquals("lookup-1", shadowOf(host).getNextStartedActivity().getData().getPathSegments().get(2));
        host.findViewById(R.id.pick_contact_button).performClick();
        assertEquals(Intent.ACTION_PICK, shadowOf(host).getNextStartedActivity().getAction());
    }

    @Test
    public void withoutPermissionNothingIsRead() {
        TestBackend.signInApp(RuntimeEnvironment.getApplication(), "ann", "Ann");
        openContactsTab();
        // Without the permission the granted view stays hidden and the loader returns no contacts,
        // even for an empty query.
        assertEquals(View.INVISIBLE, host.findViewById(R.id.permission_granted_view).getVisibility());
        assertTrue(ContactsLoader.getInstance(host).getContacts("").isEmpty());
    }

    @Test
    public void aSearchWithoutMatchShowsTheEmptyViewAndClearingItListsAllAgain() {
        TestBackend.signInApp(RuntimeEnvironment.getApplication(), "ann", "Ann");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        openContactsTab();
        shown(2);
        // Car matches only Carol; Zed matches nobody, which must show the empty view; an empty
        // query lists both rows again and hides the empty view.
        search("Car");
        assertEquals("Carol", ((TextView) shown(1).getChildAt(0).findViewById(R.id.tv_contact_name)).getText().toString());
        search("Zed");
        shown(0);
        assertEquals(View.VISIBLE, host.findViewById(R.id.empty_view).getVisibility());
        search("");
        shown(2);
        assertEquals(View.GONE, host.findViewById(R.id.empty_view).getVisibility());
    }

    private void openContactsTab() {
        // setup takes the activity through create, start and resume.
        host = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tab layout is expected to have a non-zero width before a tab is selected.
        Calls.waitFor(() -> host.findViewById(R.id.tab_layout).getWidth() > 0);
        // Launches made during setup are cleared, so each later getNextStartedActivity returns
        // only what a click started.
        shadowOf(host).clearNextStartedActivities();
        ((TabLayout) host.findViewById(R.id.tab_layout)).getTabAt(1).select();
        Calls.waitFor(() -> host.findViewById(R.id.contact_list) != null);
    }

    private void search(String text) {
        ((EditText) host.findViewById(R.id.search_edit)).setText(text);
    }

    /** Waits until the background search shows that many rows. */
    private ListView shown(int rows) {
        ListView list = host.findViewById(R.id.contact_list);
        // Waiting for the progress bar to be GONE as well keeps a count that matches mid-search
        // from ending the wait early.
        Calls.waitFor(() -> list.getCount() == rows && host.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        // A Robolectric ListView creates no row views until populateItems runs, and the tests need
        // getChildAt to work.
        shadowOf(list).populateItems();
        assertEquals(rows, list.getCount());
        return list;
    }

    private static void addContact(String id, String name, String phone, String email) {
        ContentValues values = new ContentValues();
        values.put(Phone.CONTACT_ID, id);
        values.put(Phone.DISPLAY_NAME, name);
        values.put(Phone.NUMBER, phone);
        // The lookup key is the one that the avatar test reads back from the started intent.
        values.put(Phone.LOOKUP_KEY, "lookup-" + id);
        values.put(Phone.SORT_KEY_PRIMARY, name);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Phone.CONTENT_URI, values);
        // A null address inserts no e-mail row, which is the case for Carol.
        if (email != null) {
            values = new ContentValues();
            values.put(Email.CONTACT_ID, id);
            values.put(Email.DATA, email);
            RuntimeEnvironment.getApplication().getContentResolver().insert(Email.CONTENT_URI, values);
        }
    }

    /** The phone's contacts, as the Contacts provider answers phone and e-mail rows. */
    public static class Contacts extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database, so the contacts exist only as long as this
            // provider instance does.
            db = SQLiteDatabase.create(null);
            // The column names match the ContactsContract constants that addContact uses; phone
            // numbers and e-mail addresses share the data1 column. The mimetype column tells them
            // apart.
            db.execSQL("create table data (_id integer primary key, mimetype text, contact_id text, data1 text,"
                    + " display_name text, photo_thumb_uri text, custom_ringtone text, lookup text, sort_key text)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The caller's selection is wrapped in parentheses, so an or inside it cannot escape
            // the mimetype filter.
            String where = "mimetype = ?" + (selection != null ? " and (" + selection + ")" : "");
            // The mimetype value goes first, followed by the caller's arguments; a selection with
            // two arguments a and b gets the array {last path segment, a, b}.
            String[] whereArgs = new String[(args != null ? args.length : 0) + 1];
            whereArgs[0] = uri.getLastPathSegment();
            if (args != null) {
                System.arraycopy(args, 0, whereArgs, 1, args.length);
            }
            // The projection goes to SQLite unchanged, so the app may only ask for columns that
            // this table defines.
            return db.query("data", projection, where, whereArgs, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The mimetype stored is the last path segment of the insert URI, so the phone and
            // e-mail URIs used for inserting and querying keep their rows apart.
            values.put("mimetype", uri.getLastPathSegment());
            return Uri.withAppendedPath(uri, String.valueOf(db.insert("data", null, values)));
        }

        @Override
        public String getType(Uri uri) {
            // The tests only insert and query, so type lookup, delete and update do nothing and
            // report zero rows changed.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
