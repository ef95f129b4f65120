/*
 * Robolectric tests of moving between screens: the navigation drawer's rows, the up button on the
 * episode screen, and how the drawer panel draws over window insets. The drawer helper lays out
 * the drawer's list, clicks the row with a given title and returns the start intent it produced. A
 * last check reads Glide's configured decode format.
 */
package com.mivorio.dev476632.app478960;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
	/**
	 * JUnit builds a new test instance per test, so each test gets its own harness.
	 */
	private final AppHarness harness = new AppHarness();

	/** Taps the drawer's row with that title and returns the screen start it asks for. */
	private static Intent navigate(MivorioActivity screen, String title) {
		// Drawer rows are the TextViews themselves, and they exist only once the list has been
		// laid out, here into 500 by 1000.
		RecyclerView drawer = (RecyclerView) screen.findViewById(R.id.navigation_list);
		drawer.measure(0, 0);
		drawer.layout(0, 0, 500, 1000);
		for (int i = 0; i < drawer.getChildCount(); ++i) {
			if (((TextView) drawer.getChildAt(i)).getText().toString().equals(title)) {
				drawer.getChildAt(i).performClick();
				return shadowOf(screen).getNextStartedActivity();
			}
		}
		// No row with that title means the drawer lacks it, so the test fails here instead of
		// clicking nothing.
		throw new AssertionError(title + " is not in the drawer");
	}

	@Test
	public void theDrawerLeadsFromThePodcastListToTheWebsiteAndBack() {
		Podcast12977 list = Robolectric.buildActivity(Podcast12977.class).setup().get();
		harness.settle();
		// A navigation icon on the toolbar shows the drawer toggle is installed.
		assertNotNull(((Toolbar) list.findViewById(R.id.toolbar)).getNavigationIcon());

		Intent toWebsite = navigate(list, "Website");
		assertEquals(Website_1586784824_40de60e611.class.getName(), toWebsite.getComponent().getClassName());
		Website_1586784824_40de60e611 website = Robolectric.buildActivity(Website_1586784824_40de60e611.class, toWebsite)
				.setup().get();
		assertEquals("Website", website.getSupportActionBar().getTitle());

		Intent back = navigate(website, "Podcast");
		assertEquals(Podcast12977.class.getName(), back.getComponent().getClassName());
		// Going back to the list asks for CLEAR_TOP, so screens above an existing list are cleared
		// rather than a second list being stacked.
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void upOnTheEpisodeScreenReturnsToTheList() {
		// Built without a track extra; only the up behaviour is checked here.
		Podcast12977_Episode screen = Robolectric.buildActivity(Podcast12977_Episode.class).setup().get();
		assertTrue((screen.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);

		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));

		assertTrue(screen.isFinishing());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theDrawerPanelDrawsItsScrimOverTheInsetsOnly() {
		Podcast12977 list = Robolectric.buildActivity(Podcast12977.class).setup().get();
		ScrimInsetsFrameLayout panel = (ScrimInsetsFrameLayout) list.findViewById(R.id.navigation_drawer);
		panel.measure(0, 0);
		panel.layout(0, 0, 200, 1000);

		// Insets of 50 pixels at the top and 100 at the bottom. The scrim should cover rows 0 to
		// 49 and 900 to 999 of the 1000-pixel panel.
		panel.fitSystemWindows(new Rect(0, 50, 0, 100));
		Bitmap bitmap = Bitmap.createBitmap(200, 1000, Bitmap.Config.ARGB_8888);
		panel.draw(new Canvas(bitmap));

		// The samples at y 20, 500 and 950 fall in the top inset, the uncovered middle and the
		// bottom inset.
		int top = bitmap.getPixel(100, 20);
		int middle = bitmap.getPixel(100, 500);
		int bottom = bitmap.getPixel(100, 950);
		assertEquals(Color.WHITE, middle);
		// The top sample is darker than white, and the bottom sample matches it exactly, so both
		// insets get the same scrim.
		assertTrue(Color.red(top) < 200);
		assertEquals(top, bottom);
	}

	@Test
	public void glideFindsTheModuleInTheManifestAndDecodesAtFullColour() throws Exception {
		Glide glide = Glide.get(harness.app);
		// decodeFormat is read by reflection because Glide keeps it private; this breaks if Glide
		// renames that field.
		java.lang.reflect.Field format = Glide.class.getDeclaredField("decodeFormat");
		format.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
	}
}
