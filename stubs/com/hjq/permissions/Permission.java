/*
 * Stand-in for XXPermissions' permission names (com.hjq.permissions), which no registry here
 * serves: only the name this app asks for.
 */
package com.hjq.permissions;

public final class Permission {
    public static final String MANAGE_EXTERNAL_STORAGE = "android.permission.MANAGE_EXTERNAL_STORAGE";

    private Permission() {
    }
}
