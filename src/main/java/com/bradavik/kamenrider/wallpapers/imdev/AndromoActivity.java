/*
 * Base activity that ties the subclass hooks into the lifecycle. onCreate applies the detail theme
 * overlay, lets the subclass build its layout and sets up the support action bar. onPostCreate
 * reports the toolbar color, and the Up button either returns to the screen that opened this one
 * or restarts the first parent class. Both onCreate and onOptionsItemSelected consult
 * isParentReachable, so the button is shown exactly when Up is handled.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the screen's layout through {@link #setContentView()}, sets up the
 * toolbar and offers Up to the first parent class when one is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Sets the content view for this Activity.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * @return the class names of the parent activities, for Up navigation
     */
    public String[] getParentClassNamesArray() {
        // Only the first entry is used as the Up target, while ParentActivityResolver tries every
        // entry in order.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * @return the theme overlay applied to detail screens
     */
    protected int getDetailOverridesResId() {
        return R.style.DetailOverrides_UnpinnedNoImage;
    }

    /**
     * Called once the toolbar's colors are known; -1 stands for a color the toolbar gave none of.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int swatchColor) {
    }

    /**
     * Called when a delayed ad load may run.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The overlay has to reach the theme before super.onCreate and before any view is
        // inflated, or the views would be built with the base theme's attributes.
        if (isDetailActivity()) {
            getTheme().applyStyle(getDetailOverridesResId(), true);
        }
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // Up is shown only when a parent can be reached, which matches the check in
                // onOptionsItemSelected.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The colors are handed over once the screen has built its views in onCreate.
        if (isToolbarEnabled() && getSupportActionBar() != null) {
            // Only the theme's colorPrimary is known here, so it is passed as the background.
            onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary), -1);
        }
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean searchEnabled) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up on a screen without a reachable parent falls through to the default handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // A detail screen returns to the screen that opened it, others to their parent.
            if (!isDetailActivity()) {
                Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
                // CLEAR_TOP brings an existing parent instance forward and finishes the screens
                // above it, instead of stacking a second copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            // Finishing is what takes a detail screen back to its opener, which is already on the
            // back stack.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Resolves whether a parent activity of a screen is part of this app.
     */
    public static class ParentActivityResolver {

        public boolean isReachable(AndromoActivity activity, String style) {
            // Parents are tried in array order. The first class that loads makes the screen
            // reachable, and an empty array gives false.
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    Class.forName(className);
                    return true;
                } catch (ClassNotFoundException e) {
                    // Try the next parent
                }
            }
            return false;
        }
    }
}
