package family.locator.find;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.firebase.provider.FirebaseInitProvider;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.util.List;

import family.locator.find.contacts.DataManager;
import family.locator.find.database.DatabaseHelper;
import family.locator.find.database.DatabaseManager;
import family.locator.find.net.AddPlaceResponse;
import family.locator.find.net.CreateCircleCallback;
import family.locator.find.net.CreateDestinationRequest;
import family.locator.find.net.CreateGroupRequest;
import family.locator.find.net.CreateInvitationCodeCallback;
import family.locator.find.net.CreateInvitationCodeRequest;
import family.locator.find.net.JoinCircleCallback;
import family.locator.find.net.JoinCircleRequest;
import family.locator.find.net.SignInRequest;
import family.locator.find.net.SignInResponse;
import family.locator.find.network.bean.SignInBean;
import server.LocalServer;

/** Test helper: the local backend, and a user signed in on it the way SignInActivity saves one. */
public final class TestBackend {
    /**
     * The receipt of a subscription bought in a test (the billing stand-in never makes one), in
     * the form the app sends: its OrderBean list.
     */
    public static final String PAID_RECEIPT = "[{\"orderId\":\"GPA.test\",\"productId\":\"sub_year_2\","
            + "\"purchaseState\":0,\"purchaseToken\":\"test-token\",\"autoRenewing\":true}]";

    private TestBackend() {
    }

    /**
     * Starts the backend's replacement on a free port and points the app's requests at it. Frames
     * wait for the clock, so screens with endless animations can be started and idled.
     */
    public static LocalServer start() throws Exception {
        return start(new LocalServer());
    }

    private static LocalServer start(LocalServer server) throws Exception {
        ShadowChoreographer.setPaused(true);
        // Robolectric starts no content provider of the manifest: start Firebase's as Android would.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        // DataManager is a process-wide singleton that would keep an earlier test's Application
        // (and its stored user): each test starts with a fresh one, as a new process would.
        java.lang.reflect.Field dataManager = DataManager.class.getDeclaredField("instance");
        dataManager.setAccessible(true);
        dataManager.set(null, null);
        // So are the database's helper and its shared connection (the app's own files are new).
        for (Class<?> type : new Class<?>[]{DatabaseManager.class, DatabaseHelper.class}) {
            java.lang.reflect.Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        System.setProperty("family.locator.cipher.key", "test-key");
        server.start(0);
        System.setProperty("family.locator.server", server.url());
        return server;
    }

    /**
     * The backend's replacement as a rule: started as {@link #start()} starts it before each test
     * and its @Before methods, stopped after them.
     */
    public static final class Server extends LocalServer implements TestRule {
        @Override
        public Statement apply(Statement test, Description description) {
            return new Statement() {
                @Override
                public void evaluate() throws Throwable {
                    TestBackend.start(Server.this);
                    try {
                        test.evaluate();
                    } finally {
                        stop();
                    }
                }
            };
        }
    }

    /** Signs an unsubscribed user in on the backend through the app's Login request. */
    public static SignInBean signIn(String uid, String name) {
        return signIn(uid, name, "");
    }

    public static SignInBean signIn(String uid, String name, String receipt) {
        SignInResponse response = new SignInResponse();
        Calls calls = new Calls();
        response.setListener(calls);
        new SignInRequest.Builder().setUid(uid).setUsername(name).setUuid("uuid-" + uid)
                .setUserSource("Google").setReceipt(receipt).build().execute(1, response);
        return new Gson().fromJson(calls.await().message, SignInBean.class);
    }

    /**
     * Signs a subscribed user in and stores the answer as SignInActivity does, so the app starts
     * signed in and past the subscription check.
     */
    public static SignInBean signInApp(Context context, String uid, String name) {
        return signInApp(context, uid, name, PAID_RECEIPT);
    }

    public static SignInBean signInApp(Context context, String uid, String name, String receipt) {
        SignInBean bean = signIn(uid, name, receipt);
        // The device's billing owns the subscription whose receipt the user signs in with: a paid
        // purchase exists only in tests, so it is put where the billing stand-in keeps owned ones.
        try {
            Field field = BillingClient.class.getDeclaredField("owned");
            field.setAccessible(true);
            List<Purchase> owned = (List<Purchase>) field.get(null);
            owned.clear();
            if (!receipt.isEmpty()) {
                owned.add(new Purchase(new JSONArray(receipt).getJSONObject(0).toString(), "test"));
            }
        } catch (ReflectiveOperationException | JSONException e) {
            throw new IllegalStateException(e);
        }
        DataManager dataManager = DataManager.getInstance(context);
        dataManager.saveSubReceipt(receipt);
        dataManager.setNewUser(bean.getData().isIsNewUser());
        dataManager.saveUserBean(bean.getData().getUserInfo());
        dataManager.saveGroups(bean.getData().getGroupsInfo());
        dataManager.setDeviceUuid("uuid-" + uid);
        return bean;
    }

    /** Creates a circle for uid through the app's CreateGroup request and returns its gid. */
    public static String createCircle(String uid, String name) {
        CreateCircleCallback callback = new CreateCircleCallback();
        Calls calls = new Calls();
        callback.setListener(calls);
        new CreateGroupRequest.Builder().setUid(uid).setGroupName(name).build().execute(1, callback);
        JsonArray circles = JsonParser.parseString(calls.await().message).getAsJsonObject().getAsJsonArray("data");
        return circles.get(circles.size() - 1).getAsJsonObject().get("gid").getAsString();
    }

    /** The owner's invitation code of a circle, through the app's InviteCode request. */
    public static String inviteCode(String owner, String gid) {
        CreateInvitationCodeCallback invitation = new CreateInvitationCodeCallback();
        Calls code = new Calls();
        invitation.setListener(code);
        new CreateInvitationCodeRequest.Builder().setUid(owner).setGid(gid).build().execute(1, invitation);
        return JsonParser.parseString(code.await().message).getAsJsonObject().getAsJsonObject("data").get("invite_code").getAsString();
    }

    /** Lets uid join the owner's circle with the owner's invitation code, through the app's requests. */
    public static void joinCircle(String owner, String gid, String uid) {
        JoinCircleCallback join = new JoinCircleCallback();
        Calls joined = new Calls();
        join.setListener(joined);
        new JoinCircleRequest.Builder().setUid(uid).setGid(gid).setInviteCode(inviteCode(owner, gid)).build().execute(1, join);
        joined.await();
    }

    /** Adds a place (100 m) to a circle through the app's CreateDestination request; its region id. */
    public static String addPlace(String uid, String gid, String name, double latitude, double longitude) {
        AddPlaceResponse response = new AddPlaceResponse();
        Calls calls = new Calls();
        response.setListener(calls);
        new CreateDestinationRequest.Builder().setUid(uid).setGid(gid).setRegionLatitude(latitude)
                .setRegionLongitude(longitude).setRegionRadius(100).setRegionName(name).setRegionAddress(name)
                .setRegionType("0").build().execute(1, response);
        JsonArray regions = JsonParser.parseString(calls.await().message).getAsJsonObject().getAsJsonObject("data").getAsJsonArray("regions");
        return regions.get(regions.size() - 1).getAsJsonObject().get("region_id").getAsString();
    }
}
