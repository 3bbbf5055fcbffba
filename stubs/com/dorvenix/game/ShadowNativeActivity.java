package com.dorvenix.game;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for Android's native-activity loader, which cannot run under Robolectric: onCreate
 * runs Activity's own and loads no native code. Listed in robolectric.properties.
 */
@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
	@Implementation protected void onCreate(Bundle state) {
		reflector(ActivityCreate.class, realActivity).onCreate(state);
	}

	@ForType(Activity.class)
	interface ActivityCreate {
		@Direct void onCreate(Bundle state);
	}
}
