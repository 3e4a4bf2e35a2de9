/*
 * Fixes the order of screen set-up for subclasses. onCreate runs the platform's creation, then the
 * subclass's layout hook, then installs the toolbar. onPostCreate, which the platform calls after
 * the subclass's own onCreate, resolves the toolbar colours and posts the ad hook.
 * isParentReachable gates both the up arrow and the handling of the home item. The options menu
 * goes through the three-argument hook, so subclasses override that one.
 */
package com.mivorio.dev380672.app500318;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate runs the subclass's setContentView() hook and, when the
 * subclass enables it, makes R.id.toolbar the action bar, with the up arrow when the parent is
 * reachable. Once the subclass's onCreate has finished, the toolbar colours taken from the theme
 * go to onToolbarSwatchReady, and onDelayedAdLoad runs on the next pass of the main loop.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether an activity can go up to its parent, which is the activity its manifest entry
     * names as parentActivityName (the launcher).
     */
    public static class ParentChecker {
        /**
         * style names the look of the up arrow the caller wants; the arrow is the same for every
         * style.
         */
        public boolean isReachable(Activity activity, String style) {
            // NavUtils reads the parentActivityName metadata from the manifest, so the answer
            // depends only on the manifest entry.
            return NavUtils.getParentActivityName(activity) != null;
        }
    }

    /**
     * Created with the activity, so it posts to the main thread's loop.
     */
    private final Handler delayHandler = new Handler();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Sets the subclass's layout; it must hold a Toolbar with id R.id.toolbar when
     * isToolbarEnabled() is true.
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract void onToolbarSwatchReady(int primaryColor, int textColor);

    protected abstract boolean isDetailActivity();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs after super.onCreate, and findViewById below works only because the layout is
        // set by then.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without the toolbar leaves no action bar installed, and no error is raised.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                // The up arrow appears only when a toolbar was installed and the subclass reports
                // the parent as reachable.
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            // The toolbar is drawn in colorPrimary; its text colour is the foreground of the
            // theme given by toolbar_theme, or -1 when the theme names none.
            int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
            int textColor = -1;
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // A resolved resource id is never 0, so 0 here means the theme defines no
            // toolbar_theme.
            if (themeId != 0) {
                textColor = ThemeUtils.getForegroundColor(ThemeUtils.loadTheme(this, themeId));
            }
            onToolbarSwatchReady(primaryColor, textColor);
        }
        // Posting instead of calling directly lets the rest of the current start-up message finish
        // first, including the first layout, before ads load.
        delayHandler.post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /**
     * Runs once after the screen is created. Subclasses load their ads here.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * The base adds no items of its own, whatever the flag says; it lets the menu show.
     */
    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean addBaseItems) {
        // The platform's default, which this returns, lets the menu be displayed.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Every menu creation goes through the overload with addBaseItems set to true, so
        // subclasses override that overload.
        return onCreateOptionsMenu(getMenuInflater(), menu, true);
    }

    /**
     * Up goes back to the parent (the launcher), clearing the screens above it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is handled only when the subclass allows going up; otherwise it falls
        // through to the default handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            if (upIntent != null) {
                // CLEAR_TOP brings back the existing parent and closes the screens above it rather
                // than stacking a new copy. finish() then removes this screen.
                upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(upIntent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
