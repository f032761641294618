/*
 * Dialog click listener for declining crash reports. On click it notifies the optional
 * CrashManagerListener, then passes the stored reference, listener and auto-send flag to
 * CrashManager for trace deletion and denial handling. The dialog and the pressed button are never
 * consulted.
 */
package unnamed;

import android.content.DialogInterface;

import java.lang.ref.WeakReference;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

public final class CrashDenyClickListener implements DialogInterface.OnClickListener {
    final CrashManagerListener listener;
    final WeakReference reference;
    /**
     * Never read here; it is only forwarded to CrashManager.finishDenial.
     */
    final boolean autoSend;

    public CrashDenyClickListener(CrashManagerListener listener, WeakReference reference, boolean autoSend) {
        this.listener = listener;
        this.reference = reference;
        this.autoSend = autoSend;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The listener is optional. The traces are deleted before CrashManager.finishDenial runs.
        if (listener != null) {
            listener.onUserDeniedCrashes();
        }
        CrashManager.deleteStackTraces(reference);
        CrashManager.finishDenial(reference, listener, autoSend);
    }
}
