package org.cocos2dx.cpp;

import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The activity Android launches. It hands itself to PlatformGlue, which native code calls for ads
 * and sharing, and passes its lifecycle on.
 */
public class AppActivity extends Cocos2dxActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate, so the Cocos2dx setup is finished before the glue gets the
		// activity.
		PlatformGlue.init(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		PlatformGlue.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		PlatformGlue.onPause();
	}

	@Override
	protected void onDestroy() {
		// Teardown runs the other way round: the glue lets go before the activity's own onDestroy.
		PlatformGlue.onDestroy();
		super.onDestroy();
	}
}
