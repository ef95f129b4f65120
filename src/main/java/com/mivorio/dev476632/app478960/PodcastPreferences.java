/*
 * Hosts PodcastPreferencesFragment in its layout and sets up a toolbar action bar with an up
 * button that closes the screen. The static getDefaultPlayMode reads the play mode that the
 * fragment's list preference stores in default shared preferences, so other code can get it
 * without opening this activity.
 */
package com.mivorio.dev476632.app478960;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * Falls back to STREAM when no value is stored; valueOf throws for a stored string that isn't
     * a PlayMode name, so the list's entry values must match the enum names.
     */
    public static PlayMode getDefaultPlayMode(Context ctx) {
        final PlayMode defaultMode = PlayMode.STREAM;
        final SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(ctx);
        if (prefs != null) {
            final String playModeName = prefs.getString(PodcastPreferencesFragment.DEFAULT_PLAY_MODE, defaultMode.name());
            return PlayMode.valueOf(playModeName);
        }
        return defaultMode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);
        // replace puts a new fragment in the container each time onCreate runs, including after a
        // configuration change.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        if (toolbar != null) setSupportActionBar(toolbar);
        final ActionBar ab = getSupportActionBar();
        if(ab != null) {
            ab.show();
            ab.setDisplayShowCustomEnabled(false);
            ab.getTitle();
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home (up) finishes the activity; super is still called for every item.
        if(item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // ActivityTracker is told each time this screen stops.
        ActivityTracker.onActivityStopped(this);
    }
}
