/*
 * Handles UPDATE_STATUS broadcasts and dispatches on the channel extra. Wink, route and friendship
 * payloads are parsed from the data extra into events posted on the application bus, and
 * updateSpeedCams forces a speed-camera database update. Other channels are only logged. Parse
 * failures go to Statistics.trackBug instead of being thrown.
 */
package com.ixrinor.pro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixrinor.pro.data.AbstractGuy;
import com.ixrinor.pro.data.ar.PushPoiData;
import com.ixrinor.pro.dataupdate.executors.MultiTaskExecutor;
import com.ixrinor.pro.eventbus.Events;
import com.ixrinor.pro.utils.Statistics;
import com.ixrinor.pro.utils.Utils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceiver extends BroadcastReceiver {

	private static final String PUSH_ACTION = "com.ixrinor.pro.UPDATE_STATUS";
	public static final String KEY_PARSE_CHANNEL = "com.parse.Channel";
	public static final String KEY_PARSE_DATA = "com.parse.Data";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null) {
			Utils.log("Receiver intent null", this);
			return;
		}

		final String action = intent.getAction();
		Utils.log("got action " + action, this);

		// Broadcasts with any other action are logged and then ignored.
		if (PUSH_ACTION.equals(action)) {
			final String channel = intent.getExtras().getString(KEY_PARSE_CHANNEL);
			final String data = intent.getExtras().getString(KEY_PARSE_DATA);
			if ("wink".equals(channel)) {
				processWinkData(data);
			} else if ("route".equals(channel)) {
				processRouteData(data);
			} else if ("friendship".equals(channel)) {
				processFriendshipData(data);
			} else if ("updateSpeedCams".equals(channel)){
				processUpdateSpeedcams(data, context);
			} else {
				// Unknown channels are logged only when a data extra is present.
				if (intent.hasExtra(KEY_PARSE_DATA)) {
					Utils.log("got action " + action + " on channel " + channel + " with: " + data, this);
				}
			}
		}
	}

	private void processUpdateSpeedcams(String data, final Context context) {
		// The payload is not read; any push on this channel forces the update.
		MultiTaskExecutor multiTaskExecutor = MultiTaskExecutor.build();
		multiTaskExecutor.updateSpeedcamsForce(context);
		Utils.log("Speedcams db forced to update", this);
	}

	private void processFriendshipData(String data) {
		try {
			JSONObject json = new JSONObject(data);
			String nickName = json.getString("nickname");
			long userId = json.getLong("user_id");
			long friendshipId = json.getLong("friendship_id");
			String badgeUrl = json.getString("badge");
			// Gender is read with optString, so a missing gender does not abort the event. A
			// missing required field throws JSONException, and no event is posted.
			AbstractGuy.Gender gender = AbstractGuy.Gender.create(json.optString("gender"));
			String actionType = json.getString("action_type");

			MyApplication.postEventBus(new Events.FriendshipEvent(nickName, userId, friendshipId, gender, badgeUrl, actionType));
		} catch (JSONException e) {
			Statistics.trackBug(e);
		}
	}

	public void processWinkData(String data) {
		try {
			JSONObject object = new JSONObject(data);
			String nickname = object.getString("nickname");
			MyApplication.postEventBus(new Events.WinkEvent(nickname));
		} catch (JSONException e) {
			Statistics.trackBug(e);
		}
	}

	public void processRouteData(String data) {
		try {
			// Jackson maps the payload straight onto PushPoiData, which is itself posted as the
			// event. Malformed JSON raises IOException, and nothing is posted.
			PushPoiData poiData = Utils.getDefaultObjectMapper().readValue(data, PushPoiData.class);
			MyApplication.postEventBus(poiData);
		} catch (IOException e) {
			Statistics.trackBug(e);
		}
	}

}
