/*
 * Checks that DataManager stores and reads back the signed-in user, the circle list, the current
 * circle, the places of a circle and the per-member alert switches of a place. Every input is JSON
 * parsed by Gson into the network beans, so the keys in these strings must match the beans'
 * serialized field names. Each test saves state first and then asserts on what comes back. The
 * last test reads the alert switches through NotificationDao rather than DataManager, which shows
 * they were persisted and not only held in memory.
 */
package family.locator.find.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import family.locator.find.database.NotificationDao;
import family.locator.find.network.bean.GroupDetailsBean;
import family.locator.find.network.bean.GroupInfoBean;
import family.locator.find.network.bean.MemberNotifyBean;
import family.locator.find.network.bean.RegionBean;
import family.locator.find.network.bean.RegionNotifyBean;
import family.locator.find.network.bean.UserBean;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {
    private final Gson gson = new Gson();
    private final DataManager dataManager = DataManager.getInstance(RuntimeEnvironment.getApplication());

    @Test
    public void signedInUserAndCurrentCircleAreReadBackAndClearedBySignOut() {
        // The status flag set to true here is what the isSubState assertion below relies on.
        dataManager.saveUserBean(gson.fromJson("{\"uid\":\"ann\",\"username\":\"Ann\",\"status\":true}", UserBean.class));
        dataManager.saveGroups(gson.fromJson("[{\"gid\":\"1001\",\"group_name\":\"Family\"}]",
                new TypeToken<ArrayList<GroupInfoBean>>() { }.getType()));
        // The current circle is set apart from the saved list; an empty group_users_info is enough
        // for getCurGroupInfo to return the circle whose gid is 1001.
        dataManager.setCurGroupDetails(gson.fromJson("{\"group_info\":{\"gid\":\"1001\",\"group_name\":\"Family\"},\"group_users_info\":[]}",
                GroupDetailsBean.GroupDetailsData.class));

        assertTrue(dataManager.hasUserBaseInfo());
        assertEquals("ann", dataManager.getUserInfo().getUid());
        assertTrue(dataManager.isSubState());
        assertEquals("Family", dataManager.getAllGroups().get(0).getGroupName());
        assertEquals("1001", dataManager.getCurGroupInfo().getGroupId());

        // After clearSession, hasUserBaseInfo must report false, so the stored user has to be
        // dropped and not only hidden.
        dataManager.clearSession();
        assertFalse(dataManager.hasUserBaseInfo());
    }

    /**
     * The template leaves its closing brace off so that callers can append more keys, such as
     * push_detail, before closing it; the two placeholders are region_id and region_name, and
     * every place belongs to circle 1001.
     */
    private static final String REGION = "{\"region_id\":\"%s\",\"region_name\":\"%s\",\"region_latitude\":51.5,"
            + "\"region_longitude\":-0.16,\"region_radius\":50,\"group_info\":{\"gid\":\"1001\"}";

    @Test
    public void regionsOfACircleAreReplacedAndNotifySwitchesRoundTrip() {
        dataManager.saveRegions(gson.fromJson("[" + String.format(REGION, "1", "Home") + "}," + String.format(REGION, "2", "School") + "}]",
                new TypeToken<ArrayList<RegionBean>>() { }.getType()));
        // The second save carries only Work, and the test expects exactly one place afterwards, so
        // saving a circle's places replaces Home and School instead of merging with them.
        dataManager.saveRegions(gson.fromJson("[" + String.format(REGION, "3", "Work") + "}]",
                new TypeToken<ArrayList<RegionBean>>() { }.getType()));
        ArrayList<RegionBean> regions = dataManager.getRegionsByGroup("1001");
        assertEquals(1, regions.size());
        assertEquals("Work", regions.get(0).getRegionName());

        // The same Work place is extended with a push_detail entry for Bob, with arrival alerts on
        // and departure alerts off.
        dataManager.saveNotifyConfigs(gson.fromJson("[" + String.format(REGION, "3", "Work")
                        + ",\"push_detail\":[{\"user_info\":{\"uid\":\"bob\",\"username\":\"Bob\"},\"region_push_in\":true,\"region_push_out\":false}]}]",
                new TypeToken<ArrayList<RegionNotifyBean>>() { }.getType()));
        // Looks up by circle 1001 and place 3 to get the rows that saveNotifyConfigs wrote.
        MemberNotifyBean bob = NotificationDao.getMemberNotifyConfigs(RuntimeEnvironment.getApplication(), "1001", "3").get(0);
        assertEquals("Bob", bob.getUserInfo().getUserName());
        assertTrue(bob.isRegionPushIn());
        assertFalse(bob.isRegionPushOut());
    }
}
