package com.jalmevio.songfanatik;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.android.controller.ActivityController;

/**
 * Keeps the screens a test starts so that it can destroy them: their receivers would otherwise stay
 * with the process-wide LocalBroadcastManager and hear later tests' broadcasts.
 */
final class Screens {
	private Screens() {
	}

	private static final List<ActivityController<?>> started = new ArrayList<>();

	static <T extends ActivityController<?>> T open(T controller) {
		started.add(controller);
		return controller;
	}

	static void closeAll() {
		for (ActivityController<?> controller : started) {
			controller.pause().stop().destroy();
		}
		started.clear();
	}
}
