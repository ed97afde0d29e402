// Stand-in for Firebase's Unity activity, which is not served: a plain Activity that, as the engine's
// player activity does, makes itself UnityPlayer.currentActivity when created.
package com.google.firebase;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class MessagingUnityPlayerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
	}
}
