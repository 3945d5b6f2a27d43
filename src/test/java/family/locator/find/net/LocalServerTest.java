/*
 * Drives the app's request builders and their response callbacks end to end against the local
 * backend that the TestBackend.Server rule supplies, and decodes each callback's message with Gson
 * into the app's bean classes. The first test chains the steps of one circle: sign-in, creation,
 * an invite code, its lookup and use, a location report and a member fetch. Each step hands the
 * next one an id or a code. The second test changes the signing key through a system property and
 * expects the refused request to end in the callback's failure path.
 */
package family.locator.find.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import family.locator.find.Calls;
import family.locator.find.TestBackend;
import family.locator.find.network.bean.GroupDetailsBean;
import family.locator.find.network.bean.GroupInfoBean;
import family.locator.find.network.bean.GroupUserBean;
import family.locator.find.network.bean.GroupsBean;
import family.locator.find.network.bean.InviteCodeBean;
import family.locator.find.network.bean.LocationBean;
import family.locator.find.network.bean.ReportInfoBean;
import server.LocalServer;

/** The app's own request and response classes against the backend's local replacement. */
@RunWith(RobolectricTestRunner.class)
public class LocalServerTest {
    private final Gson gson = new Gson();
    /**
     * As a JUnit rule it wraps every test in this class; the push assertion reads what the backend
     * sent through it.
     */
    @Rule
    public final TestBackend.Server server = new TestBackend.Server();

    @Test
    public void membersOfOneCircleSeeEachOthersLocation() throws Exception {
        // The first sign-in of a uid is flagged as a new user; bob's sign-in result is not
        // checked.
        assertTrue(TestBackend.signIn("ann", "Ann").getData().isIsNewUser());
        TestBackend.signIn("bob", "Bob");

        CreateCircleCallback created = new CreateCircleCallback();
        Calls createCalls = new Calls();
        created.setListener(createCalls);
        new CreateGroupRequest.Builder().setUid("ann").setGroupName("Family").build().execute(1, created);
        // The create response lists the caller's circles, and the new circle is taken to be the
        // last entry; its id feeds the invite, join, report and member calls below.
        ArrayList<GroupInfoBean> groups = gson.fromJson(createCalls.await().message, GroupsBean.class).getData();
        String gid = groups.get(groups.size() - 1).getGroupId();

        CreateInvitationCodeCallback invitation = new CreateInvitationCodeCallback();
        Calls codeCalls = new Calls();
        invitation.setListener(codeCalls);
        new CreateInvitationCodeRequest.Builder().setUid("ann").setGid(gid).build().execute(1, invitation);
        String code = gson.fromJson(codeCalls.await().message, InviteCodeBean.class).getInviteCodeData().getInviteCode();

        InputInvitationCodeResponse input = new InputInvitationCodeResponse();
        Calls inputCalls = new Calls();
        input.setListener(inputCalls);
        // Bob looks up the code before he joins, and the lookup already returns the circle's
        // details, so the group name can be checked.
        new InputCodeRequest.Builder().setUid("bob").setInviteCode(code).build().execute(1, input);
        assertEquals("Family", gson.fromJson(inputCalls.await().message, GroupDetailsBean.class).getData().getGroupInfo().getGroupName());

        JoinCircleCallback join = new JoinCircleCallback();
        Calls joinCalls = new Calls();
        join.setListener(joinCalls);
        new JoinCircleRequest.Builder().setUid("bob").setGid(gid).setInviteCode(code).build().execute(1, join);
        assertEquals(gid, gson.fromJson(joinCalls.await().message, GroupsBean.class).getData().get(0).getGroupId());

        LocationBean here = new LocationBean();
        here.setLatitude(51.5073);
        here.setLongitude(-0.1657);
        here.setStreet("Park Lane");
        ReportLocationResponse report = new ReportLocationResponse();
        Calls reportCalls = new Calls();
        report.setListener(reportCalls);
        // The location travels as the bean serialised to a JSON string, together with the battery
        // level that the member fetch later returns.
        new ReportLocationRequest.ReportLocationBuilder().setUid("ann").setGid(gid).setUuid("uuid-ann").setReceipt("")
                .setLocation(gson.toJson(here)).setBattery(80).setNetworkStatus("wifi").build().execute(1, report);
        assertEquals(200, gson.fromJson(reportCalls.await().message, ReportInfoBean.class).getRet());

        GetCircleMembersResponse members = new GetCircleMembersResponse();
        Calls memberCalls = new Calls();
        members.setListener(memberCalls);
        new GetCircleMembersRequest.Builder().setUid("bob").setGid(gid).build().execute(1, members);
        GroupUserBean ann = null;
        // Keeps the last member whose uid is ann. If none matches, ann stays null and the next
        // line throws a NullPointerException instead of failing an assertion.
        for (GroupUserBean member : gson.fromJson(memberCalls.await().message, GroupDetailsBean.class).getData().getGroupUsersInfo()) {
            ann = member.getUserInfo().getUid().equals("ann") ? member : ann;
        }
        assertEquals(51.5073, ann.getLocation().getLatitude(), 1e-9);
        assertEquals("Park Lane", ann.getLocation().getStreet());
        assertEquals(80, ann.getUserInfo().getBattery());
        // Bob's join sends ann a push whose body is a JSON string; the aps object inside it
        // carries the type joinin.
        assertEquals("joinin", new org.json.JSONObject(server.pushesTo("ann").get(0).get("body").getAsString())
                .optJSONObject("aps").optString("if_type"));
    }

    @Test
    public void wrongSignatureIsRefusedAndReachesTheFailurePath() {
        TestBackend.signIn("ann", "Ann");
        // Sets a signing key that the backend doesn't share, so the create call below is refused.
        System.setProperty("family.locator.cipher.key", "wrong-key");
        CreateCircleCallback created = new CreateCircleCallback();
        Calls calls = new Calls();
        created.setListener(calls);
        new CreateGroupRequest.Builder().setUid("ann").setGroupName("Family").build().execute(1, created);

        // await returns on failure too: no message is delivered, and the failure carries the 403
        // status.
        assertNull(calls.await().message);
        assertEquals(403, calls.failure.responseCode());
    }
}
