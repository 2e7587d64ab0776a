/*
 * Configures one home screen widget. The widget id comes from the launching intent, and the
 * activity finishes at once without one. A "done" button is placed in the action bar. The
 * preferences fragment class is chosen from the class name of the provider bound to that widget
 * id, and the fragment becomes the whole content view. Pressing done saves the fragment's data,
 * returns RESULT_OK with the widget id, finishes, and broadcasts an update action to the provider.
 */
package com.telvofen.time.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.telvofen.time.R;
import com.telvofen.time.widget.fragment.preferences.StatisticWidgetPreferences;
import com.telvofen.time.widget.fragment.preferences.WidgetPreferencesFragment;
import com.telvofen.time.widget.provider.StatisticWidgetProvider;

import java.util.HashMap;
import java.util.Map;

public class WidgetPreferencesActivity extends Activity {

    /**
     * Keys are provider class names as given by the widget's provider info; only providers listed
     * here can be configured by this activity.
     */
    private static final Map<String, Class<? extends WidgetPreferencesFragment>> preferencesFragments = new HashMap<String, Class<? extends WidgetPreferencesFragment>>();
    static {
        preferencesFragments.put(StatisticWidgetProvider.class.getName(), StatisticWidgetPreferences.class);
    }

    private int mAppWidgetId;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starting from the invalid id means that a missing extras bundle and a missing key both
        // lead to the finish below.
        mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // No result is set on this path, so the activity returns the default RESULT_CANCELED.
            finish();
            return;
        }
        View doneView = ((LayoutInflater)getActionBar().getThemedContext().getSystemService(LAYOUT_INFLATER_SERVICE)).
                inflate(R.layout.view_ab_done_button, null);
        ActionBar actionBar = getActionBar();
        // The mask covers custom view, title and home, but only custom view is turned on, so the
        // done button replaces both title and home.
        actionBar.setDisplayOptions(
                ActionBar.DISPLAY_SHOW_CUSTOM,
                ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
        actionBar.setCustomView(doneView);

        AppWidgetManager ctx = AppWidgetManager.getInstance(this);
        final String providerClassName = ctx.getAppWidgetInfo(mAppWidgetId).provider.getClassName();
        final WidgetPreferencesFragment fragment = (WidgetPreferencesFragment) Fragment.instantiate(this, preferencesFragments.get(providerClassName).getName());
        Bundle fragmentArgs = new Bundle();
        // The fragment reads its widget id from the "widgetId" argument.
        fragmentArgs.putInt("widgetId", mAppWidgetId);
        fragment.setArguments(fragmentArgs);
        FragmentTransaction t = getFragmentManager().beginTransaction();
        // Replacing android.R.id.content makes the fragment the activity's entire content.
        t.replace(android.R.id.content,fragment);
        t.commit();

        doneView.findViewById(R.id.actionbar_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Settings are stored before the result and the update broadcast go out, so any
                // update handler runs after the save.
                fragment.saveWidgetData();
                // Make sure we pass back the original appWidgetId
                Intent resultValue = new Intent(WidgetPreferencesActivity.this, StatisticWidgetProvider.class);
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                // The data URI embeds the current millisecond count cast to int, so the data
                // differs between presses; the cast wraps, so the number may be negative.
                resultValue.setData(Uri.parse("tel:/" + (int) System.currentTimeMillis()));
                resultValue.setAction("telvofen.widget.action.APPWIDGET_UPDATE");

                setResult(RESULT_OK, resultValue);
                finish();
                try{
                    // The provider class is loaded by the same name used to pick the fragment, so
                    // the broadcast targets the provider bound to this widget. Any failure here is
                    // swallowed, after finish has already been called.
                    Intent intent = new Intent(WidgetPreferencesActivity.this, Class.forName(providerClassName));
                    intent.setAction("telvofen.widget.action.APPWIDGET_UPDATE");
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { mAppWidgetId });
                    sendBroadcast(intent);
                } catch(Exception ignore){}
            }
        });
    }
}
