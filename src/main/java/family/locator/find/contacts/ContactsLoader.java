/*
 * Builds a list of phone contacts, each matched against the members of the user's circles.
 * getContacts first checks the contacts permission, then queryPhoneRows reads one row per phone
 * number, filtered by an optional search text. For each row it queries that contact's e-mail
 * addresses and collects the circle members from DataManager whose number or e-mail matches. A
 * single instance built from the application context is shared through getInstance.
 */
package family.locator.find.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import family.locator.find.data.entity.ContactEntity;
import family.locator.find.helper.permission.PermissionUtils;
import family.locator.find.network.bean.GroupDetailsBean;
import family.locator.find.network.bean.GroupUserBean;
import family.locator.find.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ContactsLoader {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile ContactsLoader instance;
    private Context context;

    public static ContactsLoader getInstance(Context context) {
        if (instance == null) {
            synchronized (ContactsLoader.class) {
                if (instance == null) {
                    // Stores the application context rather than the caller's, and later calls
                    // ignore the context they pass.
                    instance = new ContactsLoader(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private ContactsLoader(Context context) {
        this.context = context;
    }

    /**
     * Returns a cursor over phone data rows sorted by the primary sort key, or null if the query
     * throws. A contact with two numbers yields two rows.
     */
    private Cursor queryPhoneRows(ContentResolver cr, String searchText) {
        try {
            String[] phoneRowsProjection = new String[]{
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI,
                    ContactsContract.CommonDataKinds.Phone.CUSTOM_RINGTONE,
                    ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
                    ContactsContract.CommonDataKinds.Phone._ID,
            };
            String selection = null;
            String[] selectionArgs = null;
            // Null or empty search text leaves selection and args null, so every phone row is
            // returned.
            if (searchText != null && searchText.length() > 0) {
                // The text is wrapped in wildcards and passed as a bound argument, so "ann"
                // matches a name like "Joanna" or any number containing it.
                String pattern = "%" + searchText + "%";
                selection = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " like ? " + "or " +
                        ContactsContract.CommonDataKinds.Phone.NUMBER + " like ?";
                selectionArgs = new String[]{pattern, pattern};
            }
            return cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    phoneRowsProjection, selection, selectionArgs, ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Returns an empty list when permissions are missing, the query fails or no rows match. An
     * exception partway through keeps the entries built so far.
     */
    public List<ContactEntity> getContacts(String searchText) {
        List<ContactEntity> list = new ArrayList<>();
        if (!PermissionUtils.hasAllPermissions(context, PermissionUtils.contactsPermissions)) {
            return list;
        }
        ContentResolver cr = context.getContentResolver();
        Cursor contactsCursor = queryPhoneRows(cr, searchText);
        if (contactsCursor != null && contactsCursor.moveToFirst()) {
            try {
                // Group details are read once, before the loop, and reused to match every row.
                Map<String, GroupDetailsBean.GroupDetailsData> detailsMap = DataManager.getInstance(context).getAllGroupDetails();
                Collection<GroupDetailsBean.GroupDetailsData> collection = null;
                if (detailsMap != null) {
                    collection = detailsMap.values();
                }
                ContactEntity info;
                String number;
                do {
                    info = new ContactEntity();
                    number = contactsCursor.getString(contactsCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    // In a do-while, continue jumps to the moveToNext condition, so rows without a
                    // number are skipped and never added.
                    if (TextUtils.isEmpty(number)) {
                        continue;
                    }
                    String id = contactsCursor.getString(contactsCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                    String name = contactsCursor.getString(contactsCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    String photoUrl = contactsCursor.getString(contactsCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI));
                    String lookupKey = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY));
                    long currentId = contactsCursor.getLong(contactsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                    info.setCurrentLookupKey(lookupKey);
                    info.setCurrentId(currentId);
                    info.setName(name);
                    info.setPhone(number);
                    info.setPhotoUri(photoUrl);
                    info.setId(id);
                    List<String> emailList = new ArrayList<>();
                    // One extra query per phone row, keyed by CONTACT_ID, so a contact listed
                    // under two numbers gets its e-mails loaded twice.
                    Cursor emailCursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{id}, null);
                    while (emailCursor.moveToNext()) {
                        String emailAddress = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                        emailList.add(emailAddress);
                    }
                    emailCursor.close();
                    info.setEmailList(emailList);
                    // Marks the contact as registered when a circle member shares its number or one of its e-mails
                    List<GroupUserBean> circleList = new ArrayList<>();
                    if (collection != null && collection.size() > 0) {
                        for (GroupDetailsBean.GroupDetailsData data : collection) {
                            List<GroupUserBean> usersInfo = data.getGroupUsersInfo();
                            // Every group is scanned, so a contact can collect matching members
                            // from several circles.
                            for (GroupUserBean bean : usersInfo) {
                                if (TextUtils.equals(bean.getUserInfo().getUserNum(), number)) {
                                    info.setRegister(true);
                                    circleList.add(bean);
                                    // Leaves this group's member loop after a number match, so
                                    // later members of the same group are not checked.
                                    break;
                                }
                                for (String email : emailList) {
                                    if (TextUtils.equals(email, bean.getUserInfo().getUserMail())) {
                                        info.setRegister(true);
                                        circleList.add(bean);
                                        // Only ends the e-mail loop; scanning moves on to the next
                                        // member of the group.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    info.setCircleList(circleList);
                    list.add(info);
                } while (contactsCursor.moveToNext());
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logError("getContactsInfo exception : " + e.toString());
            } finally {
                // Closes the cursor whether the loop finishes or throws.
                contactsCursor.close();
            }
        } else if (contactsCursor != null) {
            contactsCursor.close();
        }
        return list;
    }

}
