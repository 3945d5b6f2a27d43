/*
 * Builds the intents for the contacts and gallery screens. They view one contact by lookup key and
 * row id, pick a contact from the contacts list, or pick an image from external media.
 */
package family.locator.find.util;

import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.MediaStore;

public class ContactIntentUtils {

    public static Intent createContactIntent(String lookupKey, long id) {
        // getLookupUri joins both keys, so the contacts provider can still find the contact by its
        // lookup key if the row id has changed.
        return new Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.getLookupUri(id, lookupKey));
    }

    public static Intent createContactsIntent() {
        return new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
    }

    public static Intent getPickImageIntent() {
        return new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }
}
