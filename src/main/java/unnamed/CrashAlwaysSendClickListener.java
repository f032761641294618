package unnamed;

import android.content.DialogInterface;

import java.lang.ref.WeakReference;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

/**
 * Holds the reference, listener and flag until the click, then hands all three to
 * CrashManager.alwaysSendCrashes. The dialog and which are ignored.
 */
public final class CrashAlwaysSendClickListener implements DialogInterface.OnClickListener {
    final WeakReference reference;
    final CrashManagerListener listener;
    final boolean autoSend;

    public CrashAlwaysSendClickListener(WeakReference reference, CrashManagerListener listener, boolean autoSend) {
        this.reference = reference;
        this.listener = listener;
        this.autoSend = autoSend;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        CrashManager.alwaysSendCrashes(reference, listener, autoSend);
    }
}
