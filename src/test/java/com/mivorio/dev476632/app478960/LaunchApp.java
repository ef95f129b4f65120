/*
 * Runs the app the way a launcher would, from whatever activity the manifest marks as the
 * launcher. It sets the screen up, lays out the window at a fixed phone size and prints the title
 * and visible rows. Finally it draws the window into a bitmap and writes it as a PNG.
 */
package com.mivorio.dev476632.app478960;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, not one of the tests: resolves the manifest's launcher
 * screen, starts it, prints what it shows and saves a picture of it to target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
	@Test
	public void start() throws Exception {
		AppHarness harness = new AppHarness();
		// Restricting the intent to the app's own package makes resolveActivity pick this app's
		// launcher entry.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(harness.app.getPackageName());
		ResolveInfo launcher = harness.app.getPackageManager().resolveActivity(main, 0);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
		Activity activity = Robolectric.buildActivity(cls, main).setup().get();
		harness.settle();

		View decor = activity.getWindow().getDecorView();
		// Exact 1080 by 1920 specs give the window the same size as the bitmap it is drawn into
		// below.
		decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 1080, 1920);

		System.out.println("Launcher screen: " + cls.getName());
		System.out.println("Title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// Only rows laid out within the 1920-pixel height are printed. The count printed
		// afterwards comes from the adapter and can be larger.
		for (int i = 0; i < list.getChildCount(); ++i) {
			View row = list.getChildAt(i);
			TextView title = (TextView) row.findViewById(android.R.id.text1);
			TextView status = (TextView) row.findViewById(android.R.id.text2);
			System.out.println("  " + (i + 1) + ". " + title.getText() + "  " + status.getText());
		}
		System.out.println("Rows: " + (list.getAdapter() == null ? 0 : list.getAdapter().getItemCount()));

		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the write fails if target does not
		// exist there.
		try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: target/launcher.png");
	}
}
