package com.telvofen.time.core.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

/**
 * Finds the device contact that stands for the signed-in user (by the user's login as an e-mail
 * address), for the drawer's account name and picture.
 */
public final class AccountUtils {

    private AccountUtils() {
    }

    /**
     * Without a match, or without access to the contacts, the holder is empty.
     */
    public static AccountHolder getAccountHolder(Context context, String login) {
        AccountHolder holder = new AccountHolder();
        // Null or empty login: no query is made.
        if (TextUtils.isEmpty(login)) {
            return holder;
        }
        String[] projection = {ContactsContract.CommonDataKinds.Email.DISPLAY_NAME_PRIMARY,
                ContactsContract.CommonDataKinds.Email.PHOTO_URI};
        // The login is passed as a selection argument rather than put into the SQL. NOCASE makes
        // the address match ignore case.
        try (Cursor cursor = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection,
                ContactsContract.CommonDataKinds.Email.ADDRESS + " = ? COLLATE NOCASE",
                new String[]{login}, null)) {
            // If several contacts match, only the first row is used.
            if (cursor != null && cursor.moveToFirst()) {
                holder.name = cursor.getString(0);
                String photo = cursor.getString(1);
                // A contact without a photo leaves pictureUri null.
                holder.pictureUri = photo == null ? null : Uri.parse(photo);
            }
        } catch (RuntimeException e) {
            // no permission to read the contacts, or no contacts provider
        }
        return holder;
    }

    public static class AccountHolder {
        private String name;
        private Uri pictureUri;

        public String getName() {
            return name;
        }

        public Uri getPictureUri() {
            return pictureUri;
        }
    }
}
