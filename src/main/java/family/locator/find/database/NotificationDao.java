/*
 * Static helpers read and write the app's local SQLite tables for saved regions, per-member region
 * enter and leave notification flags, and recently seen Bluetooth devices. Each public method
 * takes the shared connection from the DatabaseManager singleton for the given context, runs one
 * query or a batch of writes, and hands the connection back with closeDatabase in a finally block.
 * Three private cursorTo helpers turn the cursor's current row into a bean by column name and are
 * shared by the readers. The three batch savers write inside a single transaction, so one failing
 * row rolls back the whole batch. Failures inside the try blocks are caught and printed or logged,
 * and callers get an empty list, null, false or no effect instead of an exception.
 */
package family.locator.find.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import family.locator.find.util.Logger;
import family.locator.find.bluetooth.BluetoothDeviceInfo;
import family.locator.find.network.bean.GroupInfoBean;
import family.locator.find.network.bean.MemberNotifyBean;
import family.locator.find.network.bean.RegionBean;
import family.locator.find.network.bean.RegionNotifyBean;
import family.locator.find.network.bean.UserBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no state: every member is static, and each call reaches the database through
 * DatabaseManager.getInstance(context).
 */
public class NotificationDao {

    /**
     * Builds a RegionBean from the row the cursor is on without moving it, so callers do the
     * stepping. Columns are found by name, and a missing column makes getColumnIndexOrThrow throw
     * IllegalArgumentException, which lands in the caller's catch block. Only the group id is read
     * into the new GroupInfoBean, and its other fields stay at their defaults.
     */
    private static RegionBean cursorToRegion(Cursor cursor) {
        RegionBean region = new RegionBean();
        String gid = cursor.getString(cursor.getColumnIndexOrThrow("gid"));
        String rid = cursor.getString(cursor.getColumnIndexOrThrow("region_id"));
        double latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("region_latitude"));
        double longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("region_longitude"));
        float radius = cursor.getFloat(cursor.getColumnIndexOrThrow("region_radius"));
        String name = cursor.getString(cursor.getColumnIndexOrThrow("region_name"));
        String address = cursor.getString(cursor.getColumnIndexOrThrow("region_address"));
        int type = cursor.getInt(cursor.getColumnIndexOrThrow("region_type"));
        GroupInfoBean group = new GroupInfoBean();
        group.setGroupId(gid);
        region.setGroupInfo(group);
        region.setRegionId(rid);
        region.setRegionLatitude(latitude);
        region.setRegionLongitude(longitude);
        region.setRegionRadius(radius);
        region.setRegionName(name);
        region.setRegionAddress(address);
        region.setRegionType(type);
        return region;
    }

    /**
     * Returns the regions in which no member has an enter or leave notification switched on.
     */
    public static Map<String, Boolean> getRegionNotifyConfig(Context context) {
        // Collects region ids where at least one row has region_push_in or region_push_out equal
        // to 1. It serves only as a lookup set for the second pass and is not returned.
        Map<String, Boolean> map = new HashMap<>();
        Map<String, Boolean> regions = new HashMap<>();
        Cursor cursor1 = null;
        Cursor cursor2 = null;
        try {
            SQLiteDatabase db = DatabaseManager.getInstance(context).openReadDatabase();
            // Grouping by region_id folds the many member rows of a region into one row, so each
            // id is put once.
            String sql = "select region_id from Notification_Config where region_push_in=1 or region_push_out=1 group by region_id";
            cursor1 = db.rawQuery(sql, null);
            if (cursor1 != null && cursor1.getCount() > 0) {
                cursor1.moveToFirst();
                while (!cursor1.isAfterLast()) {
                    String key = cursor1.getString(cursor1.getColumnIndexOrThrow("region_id"));
                    map.put(key, true);
                    cursor1.moveToNext();
                }
            }

            db = DatabaseManager.getInstance(context).openReadDatabase();
            // Second pass lists every region id in the table. An id missing from the first set has
            // no row with either flag equal to 1. Example: region A has rows (0,0) and (1,0) and
            // region B has only (0,0). The first query gives {A}, so the result is {B=false}.
            sql = "select region_id from Notification_Config group by region_id";
            cursor2 = db.rawQuery(sql, null);
            if (cursor2 != null && cursor2.getCount() > 0) {
                cursor2.moveToFirst();
                while (!cursor2.isAfterLast()) {
                    String key = cursor2.getString(cursor2.getColumnIndexOrThrow("region_id"));
                    if (!map.containsKey(key)) {
                        // Every value put here is false, so the map works as a set of region ids.
                        regions.put(key, false);
                    }
                    cursor2.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("getRegionNotifyConfig() exception : " + e.toString());
        } finally {
            // Both cursors are closed here even when the first query threw and cursor2 is still
            // null.
            if (cursor1 != null) {
                cursor1.close();
            }
            if (cursor2 != null) {
                cursor2.close();
            }
            DatabaseManager.getInstance(context).closeDatabase();
        }
        return regions;
    }

    /**
     * Reads every Regions row, sorted by region_id descending as SQLite compares the stored
     * values. The list is empty for an empty table or an early failure. A failure midway returns
     * the rows read before it.
     */
    public static ArrayList<RegionBean> getAllRegions(Context context) {
        ArrayList<RegionBean> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseManager.getInstance(context).openReadDatabase();
            cursor = db.query("Regions", null, null, null, null, null, "region_id DESC");
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    RegionBean region = cursorToRegion(cursor);
                    list.add(region);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            DatabaseManager.getInstance(context).closeDatabase();
        }
        return list;
    }

    /**
     * Empties the named table but keeps its schema, because a null where clause makes
     * SQLiteDatabase.delete remove all rows. The name must be an existing table; otherwise the
     * error is printed and nothing changes.
     */
    public static void deleteTable(Context context, String tableName) {
        try {
            SQLiteDatabase db = DatabaseManager.getInstance(context).openWriteDatabase();
            db.delete(tableName, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance(context).closeDatabase();
        }
    }

    /**
     * Shared by the three delete...NotifyConfig methods. It returns true only when at least one
     * row was removed, and both zero matches and exceptions give false. The ? marks in whereClause
     * are bound from args in order, and a null clause removes every row. The finally block closes
     * the database before the return value reaches the caller.
     */
    public static boolean deleteRows(Context context, String tableName, String whereClause, String[] args) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        try {
            SQLiteDatabase db = databaseManager.openWriteDatabase();
            int row = db.delete(tableName, whereClause, args);
            return (row > 0);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("delete() exception : " + e.toString());
        } finally {
            databaseManager.closeDatabase();
        }
        return false;
    }

    /**
     * Removes one member's flags for every region of a group. Example: groupId g1 and uid u3
     * delete rows such as identity g1r2u3 and g1r5u3, and leave other members' rows.
     */
    public static boolean deleteGroupMemberNotifyConfig(Context context, String groupId, String uid) {
        try {
            String whereClause = "gid=? and uid=?";
            String[] args = new String[]{groupId, uid};
            return deleteRows(context, "Notification_Config", whereClause, args);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("deleteGroupMemberNotifyConfig() exception = " + e.toString());
        }
        return false;
    }

    /**
     * Removes all rows of the group across its regions and members. It returns false when the
     * group had none.
     */
    public static boolean deleteGroupNotifyConfig(Context context, String groupId) {
        try {
            String whereClause = "gid=?";
            String[] args = new String[]{groupId};
            return deleteRows(context, "Notification_Config", whereClause, args);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("deleteRegionNotifyConfig() exception = " + e.toString());
        }
        return false;
    }

    /**
     * Removes the rows for one region within one group, for all of its members.
     */
    public static boolean deleteRegionNotifyConfig(Context context, String groupId, String regionId) {
        try {
            String whereClause = "gid=? and region_id=?";
            String[] args = new String[]{groupId, regionId};
            return deleteRows(context, "Notification_Config", whereClause, args);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("deleteRegionNotifyConfig() exception = " + e.toString());
        }
        return false;
    }

    /**
     * Copies one bluetooth_device row into the public fields of a new BluetoothDeviceInfo. The
     * notify flags stay as raw ints here, unlike cursorToMemberNotify, which turns its flags into
     * booleans. timestamp is read with getInt and is compared with a seconds value in
     * getBluetoothDevices.
     */
    private static BluetoothDeviceInfo cursorToBluetoothDevice(Cursor cursor) {
        String address = cursor.getString(cursor.getColumnIndexOrThrow("address"));
        String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        int major = cursor.getInt(cursor.getColumnIndexOrThrow("major_class"));
        int clazz = cursor.getInt(cursor.getColumnIndexOrThrow("class"));
        int timestamp = cursor.getInt(cursor.getColumnIndexOrThrow("timestamp"));
        int type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
        int lostNotify = cursor.getInt(cursor.getColumnIndexOrThrow("lost_notify"));
        int foundNotify = cursor.getInt(cursor.getColumnIndexOrThrow("found_notify"));
        BluetoothDeviceInfo device = new BluetoothDeviceInfo();
        device.address = address;
        device.name = name;
        device.majorClass = major;
        device.deviceClass = clazz;
        device.timestamp = timestamp;
        device.type = type;
        device.lostNotify = lostNotify;
        device.foundNotify = foundNotify;
        return device;
    }

    public static List<BluetoothDeviceInfo> getBluetoothDevices(Context context) {
        // only devices seen within the last seven days
        long timestamp = (System.currentTimeMillis() / 1000) - (24 * 60 * 60) * 7;

        String whereClause = "timestamp>=?";
        // Selection args are bound as text. If the timestamp column is declared numeric, SQLite's
        // affinity rules still compare the value as a number.
        String[] args = new String[]{String.valueOf(timestamp)};
        List<BluetoothDeviceInfo> list = new ArrayList<>();
        // try-with-resources closes the cursor when the block ends, before the catch and finally
        // run. The database is then closed in finally.
        try (Cursor cursor = DatabaseManager.getInstance(context).openReadDatabase().query("bluetooth_device", null, whereClause, args, null, null, "timestamp DESC")) {
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    BluetoothDeviceInfo bluetoothDeviceInfo = cursorToBluetoothDevice(cursor);
                    list.add(bluetoothDeviceInfo);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("getMembersNotifyConfig() exception : " + e.toString());
        } finally {
            DatabaseManager.getInstance(context).closeDatabase();
        }
        return list;
    }

    /**
     * Builds one member's flags for a region row. A stored 1 becomes true, and any other value, 0
     * included, becomes false. The row's gid and region_id are not copied, so the bean only has
     * meaning next to the region it was queried for.
     */
    private static MemberNotifyBean cursorToMemberNotify(Cursor cursor) {
        MemberNotifyBean memberNotify = new MemberNotifyBean();
        String identity = cursor.getString(cursor.getColumnIndexOrThrow("identity"));
        String uid = cursor.getString(cursor.getColumnIndexOrThrow("uid"));
        String username = cursor.getString(cursor.getColumnIndexOrThrow("username"));
        String avatarUrl = cursor.getString(cursor.getColumnIndexOrThrow("avatar_url"));
        int in = cursor.getInt(cursor.getColumnIndexOrThrow("region_push_in"));
        int out = cursor.getInt(cursor.getColumnIndexOrThrow("region_push_out"));
        UserBean userInfo = new UserBean();
        userInfo.setUid(uid);
        userInfo.setUserName(username);
        userInfo.setAvatarUrl(avatarUrl);
        memberNotify.setIdentityKey(identity);
        memberNotify.setRegionPushIn(in == 1);
        memberNotify.setRegionPushOut(out == 1);
        memberNotify.setUserInfo(userInfo);
        return memberNotify;
    }

    /**
     * Returns one entry per Notification_Config row for the given group and region. No order is
     * given, so the order is whatever SQLite returns. The list is empty when the pair has no rows
     * or the query fails.
     */
    public static ArrayList<MemberNotifyBean> getMemberNotifyConfigs(Context context, String groupId, String regionId) {
        ArrayList<MemberNotifyBean> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseManager.getInstance(context).openReadDatabase();
            String whereClause = "gid=? and region_id=?";
            String[] args = new String[]{groupId, regionId};
            cursor = db.query("Notification_Config", null, whereClause, args, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    MemberNotifyBean memberNotify = cursorToMemberNotify(cursor);
                    list.add(memberNotify);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("getMembersNotifyConfig() exception : " + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            DatabaseManager.getInstance(context).closeDatabase();
        }
        return list;
    }

    /**
     * Returns the Regions row whose region_id equals the argument, or null when none matches or
     * reading fails. If several rows share the id, only the first one the cursor returns is used.
     */
    public static RegionBean getRegion(Context context, String regionId) {
        RegionBean region = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseManager.getInstance(context).openReadDatabase();
            String whereClause = "region_id=?";
            String[] args = new String[]{regionId};
            cursor = db.query("Regions", null, whereClause, args, null, null, "region_id DESC");
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    region = cursorToRegion(cursor);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            DatabaseManager.getInstance(context).closeDatabase();
        }
        return region;
    }

    /**
     * Reads like getAllRegions, limited to rows whose gid matches. It gives an empty list for an
     * unknown group.
     */
    public static ArrayList<RegionBean> getRegionsByGroup(Context context, String gid) {
        ArrayList<RegionBean> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseManager.getInstance(context).openReadDatabase();
            String whereClause = "gid=?";
            String[] args = new String[]{gid};
            cursor = db.query("Regions", null, whereClause, args, null, null, "region_id DESC");
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    RegionBean region = cursorToRegion(cursor);
                    list.add(region);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            DatabaseManager.getInstance(context).closeDatabase();
        }
        return list;
    }

    /**
     * limit 1 caps the result at one row, so getCount is 0 or 1 however many members the group
     * has. An exception is swallowed without logging and leaves the answer false.
     */
    public static boolean hasGroupNotifyConfig(Context context, String groupId) {
        Cursor cursor = null;
        boolean isExist = false;
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        try {
            SQLiteDatabase db = databaseManager.openReadDatabase();
            String sql = "select * from Notification_Config where gid=? limit 1";
            cursor = db.rawQuery(sql, new String[]{groupId});
            if (cursor != null && cursor.getCount() > 0) {
                isExist = true;
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            databaseManager.closeDatabase();
        }

        return isExist;
    }

    /**
     * Same check as hasGroupNotifyConfig, narrowed to one region of the group. False means no
     * member row exists, not that the flags are off.
     */
    public static boolean hasRegionNotifyConfig(Context context, String groupId, String regionId) {
        Cursor cursor = null;
        boolean isExist = false;
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        try {
            SQLiteDatabase db = databaseManager.openReadDatabase();
            String sql = "select * from Notification_Config where gid=? and region_id=? limit 1";
            cursor = db.rawQuery(sql, new String[]{groupId, regionId});
            if (cursor != null && cursor.getCount() > 0) {
                isExist = true;
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            databaseManager.closeDatabase();
        }

        return isExist;
    }

    /**
     * Writes all devices in one transaction. REPLACE INTO deletes any existing row that clashes on
     * a unique key of bluetooth_device and then inserts the new one, so re-saving a device
     * overwrites it instead of failing. A null or empty list does nothing and never opens the
     * database.
     */
    public static void saveBluetoothDevices(Context context, List<BluetoothDeviceInfo> list) {
        try {
            if (list != null && list.size() > 0) {
                final String REPLACE_INTO_REGIONS = "REPLACE INTO bluetooth_device(address, name, major_class, class, type, lost_notify, found_notify, timestamp)";
                SQLiteDatabase db = DatabaseManager.getInstance(context).openWriteDatabase();
                db.beginTransaction();
                try {
                    for (BluetoothDeviceInfo device : list) {
                        String sql = REPLACE_INTO_REGIONS + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
                        // Values are bound in the column order of the statement above, with
                        // deviceClass going to class and timestamp last.
                        db.execSQL(sql, new Object[]{device.address, device.name, device.majorClass, device.deviceClass, device.type, device.lostNotify, device.foundNotify, device.timestamp});
                    }
                    // Reached only when every row was written. If any execSQL throws,
                    // endTransaction rolls back the whole batch and no device from this list is
                    // kept.
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.logError("saveBluetoothDevices() insert exception : " + e.toString());
                } finally {
                    // endTransaction runs first so the transaction is committed or rolled back
                    // before the connection is handed back through closeDatabase.
                    db.endTransaction();
                    DatabaseManager.getInstance(context).closeDatabase();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("saveBluetoothDevices() exception : " + e.toString());
        }
    }

    /**
     * Flattens each region's push detail into one Notification_Config row per member, all in one
     * transaction. Regions with a null or empty member list add nothing. REPLACE overwrites any
     * row that clashes on a unique key, so saving the same member again refreshes its name, avatar
     * and flags.
     */
    public static void saveNotifyConfig(Context context, ArrayList<RegionNotifyBean> regions) {
        try {
            if (regions != null && regions.size() > 0) {
                final String REPLACE_INTO_NOTIFICATION_CONFIG = "REPLACE INTO Notification_Config(identity, gid, region_id, uid, username, avatar_url, region_push_in, region_push_out)";
                SQLiteDatabase db = DatabaseManager.getInstance(context).openWriteDatabase();
                db.beginTransaction();
                try {
                    for (RegionNotifyBean region : regions) {
                        // getGroupInfo and getUserInfo must not be null. A NullPointerException
                        // here is caught below and rolls back the entire batch.
                        String gid = region.getGroupInfo().getGroupId();
                        String regionId = region.getRegionId();
                        ArrayList<MemberNotifyBean> members = region.getPushDetail();
                        if (members != null && members.size() > 0) {
                            for (MemberNotifyBean member : members) {
                                String uid = member.getUserInfo().getUid();
                                // The identity key is gid, region id and uid joined with no
                                // separator; for example "g1" + "r2" + "u3" gives "g1r2u3".
                                // updateMemberNotifyConfig looks rows up by this exact string, so
                                // both sides must build it the same way.
                                String identity = gid + regionId + uid;
                                String sql = REPLACE_INTO_NOTIFICATION_CONFIG + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
                                // Booleans are stored as 1 or 0, the values that
                                // getRegionNotifyConfig and cursorToMemberNotify test for.
                                db.execSQL(sql, new Object[]{identity, gid, regionId, uid, member.getUserInfo().getUserName(), member.getUserInfo().getAvatarUrl(), member.isRegionPushIn() ? 1 : 0, member.isRegionPushOut() ? 1 : 0});
                            }
                        }
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.logError("saveNotifyConfig() insert exception : " + e.toString());
                } finally {
                    db.endTransaction();
                    DatabaseManager.getInstance(context).closeDatabase();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("saveNotifyConfig() exception : " + e.toString());
        }
    }

    /**
     * Inserts all regions in one transaction. Unlike the other savers it uses plain INSERT, so if
     * Regions has a unique key, a region already stored makes execSQL throw. The whole batch, new
     * regions included, is then rolled back. A null or empty list does nothing.
     */
    public static void saveRegions(Context context, ArrayList<RegionBean> list) {
        try {
            if (list != null && list.size() > 0) {
                final String INSERT_INTO_REGIONS = "INSERT INTO Regions(gid, region_id, region_latitude, region_longitude, region_radius, region_name, region_address, region_type)";
                SQLiteDatabase db = DatabaseManager.getInstance(context).openWriteDatabase();
                db.beginTransaction();
                try {
                    for (RegionBean region : list) {
                        String sql = INSERT_INTO_REGIONS + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
                        // region.getGroupInfo() must not be null, and the group id is the only
                        // group field stored.
                        db.execSQL(sql, new Object[]{region.getGroupInfo().getGroupId(), region.getRegionId(), region.getRegionLatitude(), region.getRegionLongitude(), region.getRegionRadius(), region.getRegionName(), region.getRegionAddress(), region.getRegionType()});
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.logError("saveRegions() insert exception : " + e.toString());
                } finally {
                    db.endTransaction();
                    DatabaseManager.getInstance(context).closeDatabase();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("saveRegions() exception : " + e.toString());
        }
    }

    /**
     * Sets found_notify to 1 or 0 for the device with this address. The row count from update is
     * dropped, so an unknown address changes nothing and gives no signal.
     */
    public static void updateFoundNotify(Context context, String address, boolean foundNotify) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("found_notify", foundNotify ? 1 : 0);
            String whereClause = "address=?";
            String[] args = new String[]{address};
            SQLiteDatabase db = DatabaseManager.getInstance(context).openWriteDatabase();
            db.update("bluetooth_device", cv, whereClause, args);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance(context).closeDatabase();
        }
    }

    /**
     * Counterpart of updateFoundNotify for lost_notify. The two flags sit in separate columns, and
     * each call touches only one of them.
     */
    public static void updateLostNotify(Context context, String address, boolean lostNotify) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("lost_notify", lostNotify ? 1 : 0);
            String whereClause = "address=?";
            String[] args = new String[]{address};
            SQLiteDatabase db = DatabaseManager.getInstance(context).openWriteDatabase();
            db.update("bluetooth_device", cv, whereClause, args);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance(context).closeDatabase();
        }
    }

    /**
     * Sets both the enter and the leave flag of a single member row at once. To change one flag,
     * the caller must pass the other flag's current value, or that value is overwritten.
     */
    public static void updateMemberNotifyConfig(Context context, String identity, boolean regionPushIn, boolean regionPushOut) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("region_push_in", regionPushIn ? 1 : 0);
            cv.put("region_push_out", regionPushOut ? 1 : 0);
            // The identity has the form built in saveNotifyConfig. A value that matches no row
            // updates nothing and gives no signal.
            String whereClause = "identity=?";
            String[] args = new String[]{identity};
            SQLiteDatabase db = DatabaseManager.getInstance(context).openWriteDatabase();
            db.update("Notification_Config", cv, whereClause, args);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("updateMemberNotifyConfig() exception = " + e.toString());
        } finally {
            DatabaseManager.getInstance(context).closeDatabase();
        }
    }

    /**
     * Turns one region's notifications on or off as a whole, because both columns get the same
     * value from regionPush.
     */
    public static void updateRegionNotifyState(Context context, String regionId, boolean regionPush) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("region_push_in", regionPush ? 1 : 0);
            cv.put("region_push_out", regionPush ? 1 : 0);
            // Matches on region_id alone, so every member's enter and leave flags for that region
            // are set together, in whatever group. Setting false makes the region show up in
            // getRegionNotifyConfig.
            String whereClause = "region_id=?";
            String[] args = new String[]{regionId};
            SQLiteDatabase db = DatabaseManager.getInstance(context).openWriteDatabase();
            db.update("Notification_Config", cv, whereClause, args);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("updateRegionNotifyState() exception = " + e.toString());
        } finally {
            DatabaseManager.getInstance(context).closeDatabase();
        }
    }

}
