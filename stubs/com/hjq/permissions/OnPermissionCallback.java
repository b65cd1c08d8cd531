/*
 * Stand-in for XXPermissions (com.hjq.permissions): the answer to a request, with the permissions
 * granted and whether they are all that were asked for.
 */
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {
    void onGranted(List<String> permissions, boolean all);
}
