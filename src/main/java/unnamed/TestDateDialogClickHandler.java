/*
 * Callback receiving the checked list position of the test date dialog.
 */
package unnamed;

public interface TestDateDialogClickHandler {
    void onTestDateDialogClick(int position);
}
