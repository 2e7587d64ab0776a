package com.telvofen.time.ui.view.showcaseview;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Shows showcases one after another, each once the one before it is dismissed. A sequence runs
 * once for its id: when it has been shown to the end, start() does nothing for that id.
 */
public class MaterialShowcaseSequence implements IDetachedListener {

    private static final String PREFERENCES = "showcase_sequences";

    private final Activity activity;
    private final String id;
    private final Queue<MaterialShowcaseView> items = new ArrayDeque<>();

    public MaterialShowcaseSequence(Activity activity, String id) {
        this.activity = activity;
        this.id = id;
    }

    /**
     * Adds a showcase of the target with the config's shape and description, dismissed by a button
     * with the given text.
     */
    public MaterialShowcaseSequence addSequenceItem(View target, String dismissText, ShowcaseConfig config) {
        MaterialShowcaseView view = new MaterialShowcaseView.Builder(activity)
                .setTarget(target)
                .setDismissText(dismissText)
                .setContentText(config.getDescription())
                .setShapeType(config.getShapeType())
                .setShapePadding(config.getShapePadding())
                .setRadius(config.getRadius())
                .setOffsetX(config.getOffsetX())
                .setOffsetY(config.getOffsetY())
                .build();
        view.setDetachedListener(this);
        items.add(view);
        return this;
    }

    public void start() {
        if (preferences().getBoolean(id, false)) return;
        showNext();
    }

    private void showNext() {
        MaterialShowcaseView next = items.poll();
        if (next != null) {
            next.show();
        } else {
            preferences().edit().putBoolean(id, true).apply();
        }
    }

    private SharedPreferences preferences() {
        return activity.getSharedPreferences(PREFERENCES, Activity.MODE_PRIVATE);
    }

    @Override
    public void onShowcaseDetached(MaterialShowcaseView showcaseView, boolean wasDismissed) {
        showNext();
    }
}
