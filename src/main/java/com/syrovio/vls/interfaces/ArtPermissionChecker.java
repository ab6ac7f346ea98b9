/*
 * Callback that NativeUtils' permission checks run when the permission is already granted.
 */
package com.syrovio.vls.interfaces;

public interface ArtPermissionChecker {

    void onPermissionSuccess();
}
