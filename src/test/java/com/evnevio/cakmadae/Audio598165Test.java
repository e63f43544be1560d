package com.evnevio.cakmadae;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio598165Test {

	private ScreenHost screens;

	@Before
	public void setUp() throws Exception {
		screens = new ScreenHost();
	}

	@After
	public void tearDown() {
		screens.close();
	}

	@Test
	public void explore() throws Exception {
		Audio598165 screen = screens.launch(Audio598165.class).get();
		System.out.println("TITLE " + screen.getTitle());
		System.out.println("ROWS " + ScreenHost.rows(screen));
	}
}
