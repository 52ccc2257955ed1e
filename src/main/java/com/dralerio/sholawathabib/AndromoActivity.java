/*
 * Gives every screen the same start: the subclass sets its layout, the base wires the toolbar in
 * as the action bar, and a task posted to the main thread then applies the theme's primary colours
 * and starts the ad load. The task is posted rather than run at once, so it runs after the whole
 * onCreate chain has returned, including the subclass's own code after super.onCreate. Up simply
 * finishes the screen. The abstract hooks supply the analytics names, the parent class names and
 * the flags that steer this setup.
 */
package com.dralerio.sholawathabib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens. onCreate calls the screen's setContentView() hook and sets up the
 * layout's toolbar as the action bar. Once onCreate is over, the screen gets the toolbar colours
 * through onToolbarSwatchReady and a chance to load its ad through onDelayedAdLoad.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Created with the activity on the main thread, so it posts to the main looper.
     */
    private final Handler handler = new Handler();

    /** Sets the screen's layout, which holds the toolbar with id R.id.toolbar. */
    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** True when the base colours the status bar to match the toolbar. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Class names of the screens that Up leads to. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    public void onDelayedAdLoad() {
    }

    /**
     * toolbarColor is the toolbar's colour, textColor the colour of its text; -1 means the screen
     * takes its text colour from the toolbar theme.
     */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before the toolbar lookup below, which finds nothing before
        // it.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // With no toolbar in the layout, or with the toolbar turned off, no action bar is set up
        // here, yet the colour and ad task below still runs.
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            // setSupportActionBar has just installed an action bar, so getSupportActionBar is not
            // null here.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // colorPrimary colours the toolbar and colorPrimaryDark the status bar, both read
                // from the current theme when the task runs.
                int toolbarColor = ThemeAttributes.getColor(AndromoActivity.this, R.attr.colorPrimary);
                if (getHandleCustomWindowColor()) {
                    getWindow().setStatusBarColor(ThemeAttributes.getColor(AndromoActivity.this, R.attr.colorPrimaryDark));
                }
                onToolbarSwatchReady(toolbarColor, -1);
                // The ad load comes after the colours, so the screen is styled first; by default
                // it does nothing.
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** The screen's menu is already inflated; the base adds nothing to it. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        // Returns whatever Activity's default gives for menu.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes this screen and returns to whatever is below it in the back stack, rather
        // than starting a class from getParentClassNamesArray.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    static class NavigationHelper {

        /**
         * Up is offered when the screen names a parent screen. The navigation style ("material":
         * the arrow in the toolbar) does not change that.
         */
        boolean isReachable(Activity activity, String navigationStyle) {
            // Any other kind of Activity, or an empty parent array, gives false.
            return activity instanceof AndromoActivity
                    && ((AndromoActivity) activity).getParentClassNamesArray().length > 0;
        }
    }
}
