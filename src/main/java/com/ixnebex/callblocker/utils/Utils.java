package com.ixnebex.callblocker.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import com.ixnebex.callblocker.R;
import com.ixnebex.callblocker.database.dao.ReportedContactsDao;
import com.ixnebex.callblocker.database.helpers.ContactsDatabase;
import com.ixnebex.callblocker.database.model.ReportedContact;
import com.ixnebex.callblocker.utils.Constants.CALLER_ID_PARAMS;

import java.io.File;
import java.util.Arrays;

public class Utils {

    private static final String PLAY_STORE_APP_URL = "https://play.google.com/store/apps/details?id=";

    /**
     * True when a permission request came back with results, all of them granted (a cancelled
     * request has none).
     */
    public static boolean isEveryPermissionGranted(int[] grantResults) {
        return grantResults.length > 0 && Arrays.stream(grantResults).allMatch(result -> result == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Empties the app's cache folder.
     */
    public static void deleteCache(Context context) {
        File[] files = context.getCacheDir().listFiles();
        if (files != null) {
            for (File file : files) {
                deleteRecursively(file);
            }
        }
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    public static String getSecureAndroidID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String removeBlankSpaces(String text) {
        return text.replaceAll("\\s", "");
    }

    public static String removeNonDigitChars(String text) {
        return text.replaceAll("\\D", "");
    }

    /**
     * "919876543210" gives "9876543210"; a shorter text is returned whole.
     */
    public static String getLastTenDigits(String digits) {
        return digits.length() > 10 ? digits.substring(digits.length() - 10) : digits;
    }

    /**
     * Stores the number as reported and shows whether it was; false when it already was.
     */
    public static boolean updateDatabaseWithContact(Context context, String contactName, String contactNumber, Boolean isBlocked, String category, String subCategory) {
        boolean isStored = updateDatabaseWithContactService(context, contactName, contactNumber, isBlocked, category, subCategory);
        Toast.makeText(context, isStored ? R.string.blocked_successfully_msg : R.string.this_number_already_blocked, Toast.LENGTH_SHORT).show();
        return isStored;
    }

    /**
     * Gives the number's row (found by its last ten digits, else inserted with blank spaces
     * removed) the category, sub-category and blocked flag. A row that is already blocked is left
     * as it is and false is returned. A missing name is stored as "-"; a stored name is kept when
     * none is given.
     */
    public static boolean updateDatabaseWithContactService(Context context, String contactName, String contactNumber, boolean isBlocked, String category, String subCategory) {
        ReportedContactsDao reportedContactsDao = ContactsDatabase.getContactsDatabase(context).reportedContactsDao();
        ReportedContact contact = reportedContactsDao.getContactByLastTenDigits(getLastTenDigits(removeNonDigitChars(contactNumber)));
        String name = storedName(contactName);
        if (contact == null) {
            reportedContactsDao.insert(new ReportedContact(name, removeBlankSpaces(contactNumber), isBlocked, category, subCategory));
            return true;
        }
        if (contact.getIsBlocked()) {
            return false;
        }
        if (!name.equals("-")) {
            contact.setContactName(name);
        }
        contact.setIsBlocked(isBlocked);
        contact.setCategory(category);
        contact.setSubCategory(subCategory);
        reportedContactsDao.update(contact);
        return true;
    }

    /**
     * Every row of the number becomes "Likely Genuine" with the given blocked flag and
     * sub-category, or one is inserted; callType is not stored, the category is always "Likely
     * Genuine".
     */
    public static void markAsLikelyGenuine(Context context, String contactName, String contactNumber, boolean isBlocked, String callType, String subCategory) {
        ReportedContactsDao reportedContactsDao = ContactsDatabase.getContactsDatabase(context).reportedContactsDao();
        String lastTenDigits = getLastTenDigits(removeNonDigitChars(contactNumber));
        if (reportedContactsDao.updateByLastTenDigits(lastTenDigits, isBlocked, CALLER_ID_PARAMS.LIKELY_GENUINE, subCategory) == 0) {
            String name = storedName(contactName);
            reportedContactsDao.insert(new ReportedContact(name, removeBlankSpaces(contactNumber), isBlocked, CALLER_ID_PARAMS.LIKELY_GENUINE, subCategory));
        }
    }

    /**
     * The name a row stores: the trimmed name, or "-" when none is given.
     */
    private static String storedName(String contactName) {
        return contactName == null || contactName.trim().isEmpty() ? "-" : contactName.trim();
    }

    /**
     * Opens the app's store page in the store app, or in a browser when no store app is there.
     */
    public static void openAppPageInPlayStore(Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PLAY_STORE_APP_URL + context.getPackageName())));
        }
    }

    public static void shareApp(Context context) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        shareIntent.putExtra(Intent.EXTRA_TEXT, PLAY_STORE_APP_URL + context.getPackageName());
        context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_this_app)));
    }
}
