/*
 * Checks that the manifest's launcher entry is the episode list screen. It also checks that,
 * started with the launcher intent against a two-episode feed, the screen shows the title
 * "Podcast" and one row per episode in feed order.
 */
package com.mivorio.dev476632.app478960;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	@Test
	public void launcherScreenStartsFromTheManifestAndListsTheEpisodes() throws Exception {
		try (PodcastServer server = new PodcastServer().feed("First episode", "Second episode")) {
			AppHarness harness = new AppHarness();
			Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(harness.app.getPackageName());
			ResolveInfo launcher = harness.app.getPackageManager().resolveActivity(main, 0);
			// This fails if the manifest's launcher entry points at any other screen.
			assertEquals(Podcast12977.class.getName(), launcher.activityInfo.name);

			Activity activity = Robolectric.buildActivity(Podcast12977.class, main).setup().get();
			harness.settle();

			assertEquals("Podcast", ((AppCompatActivity) activity).getSupportActionBar().getTitle());
			RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
			// The RecyclerView creates row views only on layout, so it is measured and laid out
			// before reading its children.
			list.measure(0, 0);
			list.layout(0, 0, 1000, 1000);
			// The adapter count is checked as well as the visible rows, so no extra episodes are
			// hidden below the laid-out area.
			assertEquals(2, list.getAdapter().getItemCount());
			assertEquals("First episode", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
			assertEquals("Second episode", ((TextView) list.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());
		}
	}
}
