package com.briroto.android.hal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrirotoServiceTest
{
	/**
	 * A tapped message notification carries the service's own card_message intent; the service
	 * hands the message id on to the app.
	 */
	@Test
	public void handlesTheActionItsOwnIntentsCarry()
	{
		Application app = RuntimeEnvironment.getApplication();
		BrirotoService service = Robolectric.setupService(BrirotoService.class);

		service.handleAction(BrirotoService.createCardMessageIntent(app, "m-17", 5));

		List<String> ids = new ArrayList<String>();
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if ("com.briroto.android.CARD_MESSAGE".equals(sent.getAction())) {
				ids.add(sent.getStringExtra("MESSAGE_ID"));
			}
		}
		assertEquals(1, ids.size());
		assertEquals("m-17", ids.get(0));
	}
}
