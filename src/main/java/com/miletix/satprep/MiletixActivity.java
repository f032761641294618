/*
 * Base for the app's activities that send server requests. Each activity keeps one id across
 * recreation, registers a local receiver for server-response broadcasts from onCreate to
 * onDestroy, and passes its id with every request through the executeServerRequest wrappers so
 * replies can be matched to it. Subclasses override onServerResponse and can show or dismiss a
 * shared loading dialog while waiting.
 */
package com.miletix.satprep;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;

import org.json.JSONObject;

import unnamed.MiletixBroadcastReceiver;

public abstract class MiletixActivity extends Activity {

    /**
     * Fragment tag that lets show and dismiss find the same loading dialog.
     */
    protected static final String
    LOADING_DIALOG_FRAGMENT = "loading_dialog_fragment";

    private static String LOG_TAG = MiletixActivity.class.getSimpleName();
    public static String getTag() { return LOG_TAG; }

    private final BroadcastReceiver broadcastReceiver = new MiletixBroadcastReceiver(this);

    /**
     * Id sent with each request and carried back in the response broadcast.
     */
    private String activityId;

    public static String getActivityIdOf(MiletixActivity activity)
    {
        return activity.activityId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restored id survives recreation, such as a rotation, so replies to requests sent
        // before it still match; a fresh activity falls back to toString, which differs per
        // instance.
        if (savedInstanceState != null)
            activityId = savedInstanceState.getString("activity_id");

        if (activityId == null)
            activityId = this.toString();

        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                this.broadcastReceiver, new IntentFilter(MiletixService.BROADCAST_SERVER_RESPONSE));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("activity_id", activityId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.broadcastReceiver);
    }

    public String getActivityId() {
        return activityId;
    }

    protected void showLoadingDialog()
    {
        DialogFragment fragment = (DialogFragment) getFragmentManager().
                findFragmentByTag(LOADING_DIALOG_FRAGMENT);
        if (fragment == null)
            fragment = new LoadingDialog();

        // show throws IllegalStateException when the fragment is already added or state has been
        // saved; the dialog is then simply not shown again.
        try {
            fragment.show(getFragmentManager(), LOADING_DIALOG_FRAGMENT);
        } catch (IllegalStateException ignored) {}
    }

    protected void dismissLoadingDialog()
    {
        DialogFragment fragment = (DialogFragment) getFragmentManager().
                findFragmentByTag(LOADING_DIALOG_FRAGMENT);
        if (fragment != null)
            fragment.dismissAllowingStateLoss();
    }

    protected void executeServerRequest(int method, String api, JSONObject data,
                                        int callbackType, ArrayList<? extends DatabaseRecord> callbackInput)
    {
        MiletixService.executeRequest(method, api, data, callbackType, getActivityId(), callbackInput);
    }

    protected void executeServerRequest(int method, String api, JSONObject data,
                                        int callbackType, DatabaseRecord callbackInput)
    {
        MiletixService.executeRequest(method, api, data, callbackType, getActivityId(), callbackInput);
    }

    protected void executeServerRequest(int method, String api, JSONObject data, int callbackType)
    {
        MiletixService.executeRequest(method, api, data, callbackType, getActivityId());
    }

    /**
     * Does nothing by default; subclasses override it to act on replies.
     */
    public void onServerResponse(int responseCode, JSONObject jsonResponse, int callbackType,
                                 ArrayList<? extends DatabaseRecord> callbackInput)
    {
        // Override to handle server response
    }

    public static class LoadingDialog extends DialogFragment {
        
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getString(R.string.action_loading));
            dialog.setIndeterminate(true);
            dialog.setCanceledOnTouchOutside(false);
            // The fragment is made non-cancelable so the back key cannot close it; only
            // dismissLoadingDialog removes it.
            setCancelable(false);
            return dialog;
        }
    }
}
