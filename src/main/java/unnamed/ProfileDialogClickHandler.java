/*
 * Callback receiving a profile dialog's checked list position and the dialog's index.
 */
package unnamed;

public interface ProfileDialogClickHandler {
    void onProfileDialogClick(int position, int id);
}
