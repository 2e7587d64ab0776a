package com.telvofen.time.ui.utils;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;

import com.telvofen.time.core.settings.SettingsService;
import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;
import com.telvofen.time.core.utils.PreferencesManager;
import com.telvofen.time.ui.R;
import com.telvofen.time.ui.view.showcaseview.MaterialShowcaseSequence;
import com.telvofen.time.ui.view.showcaseview.MaterialShowcaseView;
import com.telvofen.time.ui.view.showcaseview.ShowcaseConfig;

import java.util.Iterator;
import java.util.Map;

/**
 * Shows one-time highlight overlays. Each overlay is shown only when highlights are enabled in
 * settings, the key has not been seen yet, and the activity is not null.
 */
public class ShowcaseManager {

    /**
     * Highlight item with default config and text
     *
     * @param activity          - Activity where we want to show highlight
     * @param view              - view which will be highlighted
     * @param preferencesManager - Preferences manager for saving info about highlight showing
     * @param shapeType         - shape type which will be used for highlight
     * @param description       - description of the highlight
     * @param highlightKey      - key for for saving in {@link PreferencesManager}
     */
    public static void highlightSingle(Activity activity, View view, PreferencesManager preferencesManager, int shapeType, String description, String highlightKey) {
        // The same check is made again in the overload this calls, so the overload is also safe to
        // call directly.
        if (SettingsService.isEnableHighlightShowing() && !preferencesManager.isHighlightSeen(highlightKey) && activity != null) {
            ShowcaseConfig config = new ShowcaseConfig();
            config.setShapeType(shapeType);
            config.setDescription(description);
            highlightSingle(activity, view, config, preferencesManager, highlightKey);
        }
    }

    /**
     * Highlight item with the given config
     *
     * @param activity           - Activity where we want to show highlight
     * @param view               - view which will be highlighted
     * @param config             - configuration of highlighted item {@link ShowcaseConfig}
     * @param preferencesManager - Preferences manager for saving info about highlight showing
     * @param highlightKey       - key for for saving in {@link PreferencesManager}
     */
    public static void highlightSingle(Activity activity, View view, ShowcaseConfig config, PreferencesManager preferencesManager, String highlightKey) {
        if (SettingsService.isEnableHighlightShowing() && !preferencesManager.isHighlightSeen(highlightKey) && activity != null) {
            new MaterialShowcaseView.Builder(activity)
                    .setTarget(view)
                    .setDismissText(TranslationService.getTranslation(Translations.HIGHLIGHT_GOT_IT))
                    .setContentText(config.getDescription())
                    .setShapeType(config.getShapeType())
                    .setShapePadding(config.getShapePadding())
                    .setRadius(config.getRadius())
                    .setOffsetX(config.getOffsetX())
                    .setOffsetY(config.getOffsetY())
                    .show();
            // The key is marked as seen right after show is called, so the highlight does not
            // appear again, even if the user never dismisses it.
            preferencesManager.setHighlightSeen(highlightKey, true);
        }
    }

    /**
     * Highlight additional option in 'Timesheet' toolbar
     *
     * @param activity           - Activity where we want to show highlight
     * @param toolbar            - Toolbar to highlight on
     * @param preferencesManager - Preferences manager for saving info about highlight showing
     * @param highlightKey       - key for for saving in {@link PreferencesManager}
     */
    public static void highlightTimesheet(Activity activity, Toolbar toolbar, PreferencesManager preferencesManager, String highlightKey) {
        if (SettingsService.isEnableHighlightShowing() && !preferencesManager.isHighlightSeen(highlightKey) && activity != null) {

            // Highlights every ActionMenuView child of the toolbar. Only the first one actually
            // shows, because the first show marks the key as seen.
            for (int h = 0; h < toolbar.getChildCount(); h++) {

                View v = toolbar.getChildAt(h);

                if (v instanceof ActionMenuView) {
                    // Gives the menu view a fixed id, which the highlight can use as its target.
                    v.setId(R.id.action_menu_overflow);

                    ShowcaseConfig config = new ShowcaseConfig();
                    config.setShapeType(0);
                    config.setDescription(TranslationService.getTranslation(Translations.HIGHLIGHT_TIMESHEET_ADDITIONAL));

                    // The radius is 20 dp in pixels. In portrait, the highlight shifts left by a
                    // quarter of that; for example, 60 px gives an offset of -15.
                    int itemWidth = (int) UIUtils.convertDpToPixel(20, activity);
                    config.setRadius(itemWidth);
                    config.setOffsetX(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? -itemWidth / 4 : 0);
                    highlightSingle(activity, v, config, preferencesManager, highlightKey);
                }
            }
        }
    }

    /**
     * Highlight "Time Saver" timer button
     *
     * @param activity           - Activity where we want to show highlight
     * @param preferencesManager - Preferences manager for saving info about highlight showing
     * @param highlightKey       - key for for saving in {@link PreferencesManager}
     */
    public static void highlightTimeSaver(Activity activity, PreferencesManager preferencesManager, String highlightKey) {
        if (SettingsService.isEnableHighlightShowing() && !preferencesManager.isHighlightSeen(highlightKey) && activity != null) {
            // No target is set; a custom layout shows the content instead.
            new MaterialShowcaseView.Builder(activity, R.layout.layout_timer_highlight)
                    .setTarget(null)
                    .setDismissText(TranslationService.getTranslation(Translations.HIGHLIGHT_GOT_IT))
                    .setContentText(TranslationService.getTranslation(Translations.HIGHLIGHT_TAP_AND_HOLD))
                    .show();
            preferencesManager.setHighlightSeen(highlightKey, true);
        }
    }

    /**
     * This method has no settings check or seen check. The current time is used as the sequence
     * id, so the sequence is never treated as already shown. Items run in the map's iteration
     * order.
     */
    public static void highlightSequence(Activity activity, String itemKey, Map<View, ShowcaseConfig> itemsToHighlight) {
        MaterialShowcaseSequence materialShowcaseSequence = new MaterialShowcaseSequence(activity, "" + System.currentTimeMillis());
        Iterator<View> iterator = itemsToHighlight.keySet().iterator();
        while (iterator.hasNext()) {
            View view = iterator.next();
            ShowcaseConfig config = itemsToHighlight.get(view);
            materialShowcaseSequence.addSequenceItem(view, itemKey, config);
        }
        materialShowcaseSequence.start();
    }
}
