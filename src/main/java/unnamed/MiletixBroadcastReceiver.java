package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.miletix.satprep.MiletixActivity;
import com.miletix.satprep.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes service broadcasts to one activity, unpacking the action, code, JSON body and records.
 */
public class MiletixBroadcastReceiver extends BroadcastReceiver {
	
	final MiletixActivity activity;
	
	public MiletixBroadcastReceiver(MiletixActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Filter out any messages not for this activity
		if (intent.getStringExtra("EXTRA_ACTIVITY_ID").equals(MiletixActivity.getActivityIdOf(this.activity))) {
			Log.d(MiletixActivity.getTag(), "Received MiletixService message for " +
				"activity " + MiletixActivity.getActivityIdOf(this.activity));
			
			// Get the parameters of the message
			int action = intent.getIntExtra("EXTRA_ACTION", 0);
			int responseCode = intent.getIntExtra("EXTRA_RESPONSE_CODE", 0);
			String responseData = intent.getStringExtra("EXTRA_RESPONSE_DATA");
			
			// Try to convert the raw response data to a JSON object
			JSONObject json = null;
			if (responseData != null) {
				try {
					json = new JSONObject(responseData);
				} catch (JSONException ignore) {
					// Ignore invalid JSON data
				}
			}
			
			// Get the list of records serialized in the intent
			ArrayList records = intent.getParcelableArrayListExtra("EXTRA_DATABASE_RECORD");
			
			// Pass the parameters to the activity
			activity.onServerResponse(responseCode, json, action, records);
		}
	}
}
