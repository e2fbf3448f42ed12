/*
 * Stand-in for the permission library's listener (its 2.x API, which no registry serves): only
 * what SBSenderHelper calls.
 */
package com.gun0912.tedpermission;

import java.util.ArrayList;

public interface PermissionListener {
    void onPermissionGranted();

    void onPermissionDenied(ArrayList<String> deniedPermissions);
}
