package com.ixnebex.callblocker.utils;

import android.Manifest;

public class Defines {

    /**
     * The runtime permissions the screens check and request together under
     * Constants.PermissionConstants.REQUEST_ALL_PERMISSIONS.
     */
    public static final String[] permissions = {
            Manifest.permission.INTERNET,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ANSWER_PHONE_CALLS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_CONTACTS
    };
}
