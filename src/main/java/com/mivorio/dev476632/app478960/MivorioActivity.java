package com.mivorio.dev476632.app478960;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

/**
 * Base of the app's screens. A screen gives its layout through setContentView(); this class puts
 * it beside the navigation drawer, makes the layout's toolbar the action bar, lists the other
 * screens of activity_000_classes in the drawer and shows Up on detail screens.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/**
	 * Tells whether a screen's theme is of a family, by its name: the drawer shows on "material"
	 * screens.
	 */
	public static class ThemeChecker {
		public boolean hasTheme(Activity activity, String family) {
			try {
				ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
				int theme = info.getThemeResource();
				return theme != 0 && activity.getResources().getResourceEntryName(theme)
						.toLowerCase(Locale.US).contains(family.toLowerCase(Locale.US));
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}
	}

	static final long AD_LOAD_DELAY_MILLIS = 1000;

	private final Handler handler = new Handler();
	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;
	private Toolbar toolbar;

	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/** Sets the screen's own layout with setContentView(int). */
	protected abstract void setContentView();

	/**
	 * Called once the screen is created, with the toolbar's background colour and its title
	 * colour; -1 for a colour that is not known.
	 */
	protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
	}

	/** The moment an ad may load; the ad service is a stand-in that shows nothing. */
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NetworkUtils.init(this);
		setContentView();
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			if (isToolbarEnabled()) {
				setSupportActionBar(toolbar);
			} else {
				toolbar.setVisibility(View.GONE);
			}
		}
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		if (drawerLayout != null) {
			if (isParentReachable()) {
				setUpNavigation();
			} else {
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			}
		}
		if (isDetailActivity() && getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * Puts the screen's layout into the frame that holds the navigation drawer.
	 */
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(R.layout.navigation_frame);
		LayoutInflater.from(this).inflate(layoutResID, (ViewGroup) findViewById(R.id.screen_content), true);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (drawerToggle != null) {
			drawerToggle.syncState();
		}
		int toolbarColor = -1;
		int titleColor = -1;
		if (toolbar != null && toolbar.getBackground() instanceof ColorDrawable) {
			toolbarColor = ((ColorDrawable) toolbar.getBackground()).getColor();
		}
		int toolbarTheme = ThemeUtils.findThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			titleColor = ThemeUtils.resolveColor(ThemeUtils.resolveAttr(this, toolbarTheme));
		}
		onToolbarSwatchReady(toolbarColor, titleColor);
		handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
	}

	@Override
	protected void onStop() {
		super.onStop();
		ActivityTracker.onActivityStopped(this);
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(titleId);
		}
	}

	/**
	 * The base of the screens' onCreateOptionsMenu, after they have inflated their items: the
	 * menu shows when showMenu is true.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
		return super.onCreateOptionsMenu(menu) && showMenu;
	}

	/**
	 * The toggle opens the drawer; on a detail screen Up returns to the screen it was opened
	 * from.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		if (item.getItemId() == android.R.id.home && isDetailActivity()) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void setUpNavigation() {
		if (!isDetailActivity() && toolbar != null) {
			drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
					R.string.navigation_drawer_open, R.string.navigation_drawer_close);
			drawerLayout.addDrawerListener(drawerToggle);
		}
		final String[] classNames = getParentClassNamesArray();
		RecyclerView list = (RecyclerView) findViewById(R.id.navigation_list);
		list.setLayoutManager(new LinearLayoutManager(this));
		list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				View row = LayoutInflater.from(parent.getContext())
						.inflate(android.R.layout.simple_list_item_1, parent, false);
				return new RecyclerView.ViewHolder(row) {
				};
			}

			@Override
			public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
				((TextView) holder.itemView).setText(ActivityNames.getTitle(MivorioActivity.this, position));
				holder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openScreen(classNames[holder.getAdapterPosition()]);
					}
				});
			}

			@Override
			public int getItemCount() {
				return classNames.length;
			}
		});
	}

	/**
	 * Opens the screen named in activity_000_classes, bringing an open one to the front, and
	 * closes the drawer.
	 */
	private void openScreen(String className) {
		drawerLayout.closeDrawer(GravityCompat.START);
		String name = getPackageName() + "." + className;
		if (name.equals(getClass().getName())) {
			return;
		}
		Intent intent = new Intent().setClassName(this, name);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		ActivityTracker.launch(this, new ActivityLauncher(this, intent));
	}
}
