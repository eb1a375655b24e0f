package com.solnorel.kicau25.id;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the playlist screens. onCreate sets the screen's content through the setContentView()
 * hook, so the screens look up their views right after super.onCreate. The action bar carries the
 * title and, when the parent screen is reachable, the Up button to it. Once the action bar colour
 * is known onToolbarSwatchReady gets it, and onDelayedAdLoad runs a little after onCreate.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private static final long AD_LOAD_DELAY_MS = 1000L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Up navigation goes to the first of the activity's parent classes that can be loaded.
     */
    public static class ParentReachability {
        public boolean isReachable(Activity activity, String themeName) {
            return activity instanceof AndromoActivity
                    && findParentClass(((AndromoActivity) activity).getParentClassNamesArray()) != null;
        }
    }

    /**
     * Sets the screen's content view; called by onCreate.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    /**
     * Fully qualified class names of the screens that Up navigation may go to.
     */
    public abstract String[] getParentClassNamesArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    /**
     * The screen's onCreate has set up its views by now, so they can take the toolbar colours.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
        }
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Called by the screens' onCreateOptionsMenu(Menu) after they have inflated their menu.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showParentOption) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent(this, findParentClass(getParentClassNamesArray()));
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onDelayedAdLoad() {
    }

    /**
     * The toolbar's background and title colours; -1 means no colour for either.
     */
    protected void onToolbarSwatchReady(int bgColor, int titleColor) {
    }

    private static Class<?> findParentClass(String[] classNames) {
        for (String className : classNames) {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException e) {
                // the next name may be there
            }
        }
        return null;
    }
}
