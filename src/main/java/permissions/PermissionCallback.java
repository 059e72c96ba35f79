/*
 * A base class with empty handlers, so subclasses override only the answers they need.
 */
package permissions;

/**
 * Told how a permission request ended. Both answers do nothing unless overridden.
 */
public class PermissionCallback {

    public void onGranted() {
    }

    public void onDenied() {
    }
}
