/*
 * Singleton that turns a Color.ColorTarget into a color int by handing it, together with the
 * Context stored by init, to a replaceable CustomColorProvider. The built-in DEFAULT_PROVIDER maps
 * each target to a fixed color resource. init must run before getColor, because getInstance alone
 * leaves the context null and the default provider calls getResources on it. getReleaseColors and
 * getBillableColors return three colors in a fixed order that callers can index.
 */
package com.telvofen.time.ui.utils;

import android.content.Context;

import com.telvofen.time.core.model.entity.Color;
import com.telvofen.time.ui.R;

public class CustomColorService {

    /**
     * TEMPORARY reuses the unreleased color and OTHER uses the probono color; a target without a
     * case throws IllegalArgumentException instead of returning null.
     */
    public static final CustomColorProvider DEFAULT_PROVIDER = new CustomColorProvider() {

        @Override
        public Integer getColor(Context context, Color.ColorTarget itemType) {
            int colorId;
            switch (itemType) {
                case BILLABLE:
                    colorId = R.color.entry_billable;
                    break;
                case NONBILLABLE:
                    colorId = R.color.entry_nonbillable;
                    break;
                case OTHER:
                    colorId = R.color.entry_probono;
                    break;
                case UNRELEASED:
                    colorId = R.color.entry_unreleased;
                    break;
                case RELEASED:
                    colorId = R.color.entry_released;
                    break;
                case CONVERTED:
                    colorId = R.color.entry_converted;
                    break;
                case CAPTURED:
                    colorId = R.color.entry_captured;
                    break;
                case TEMPORARY:
                    colorId = R.color.entry_unreleased;
                    break;
                default:
                    throw new IllegalArgumentException("Unknown color target: [" + itemType + "]");
            }

            return context.getResources().getColor(colorId);
        }

        // This provider keeps no state, so clearing it has no effect.
        @Override
        public void clear() {}
    };


    /**
     * Starts as DEFAULT_PROVIDER; setCustomColorProvider replaces it for all later calls on the
     * shared instance.
     */
    private CustomColorProvider mProvider = DEFAULT_PROVIDER;

    private Context mContext;

    /**
     * Holder idiom: the instance is created when Holder is first used, and class initialization
     * makes that happen once across threads.
     */
    private static class Holder {
        private static CustomColorService mInstance = new CustomColorService();
    }

    /**
     * Init color service with {@link Context}
     * @param context android context
     * @return {@link CustomColorService} initialized component
     */
    public static CustomColorService init(Context context) {
        // Each call overwrites the stored context, so the last init wins, and the same instance is
        // returned every time.
        Holder.mInstance.setContext(context);
        return Holder.mInstance;
    }

    public static CustomColorService getInstance() {
        return Holder.mInstance;
    }

    private CustomColorService() {}

    /**
     * Set custom {@link CustomColorProvider} to component
     * @param colorProvider color provider for all entries
     */
    public void setCustomColorProvider(CustomColorProvider colorProvider) {
        this.mProvider = colorProvider;
    }

    private void setContext(Context context) {
        mContext = context;
    }

    /**
     * Unboxes the provider's Integer, so a custom provider that returns null makes this throw
     * NullPointerException.
     */
    public int getColor(Color.ColorTarget colorTarget) {
        return mProvider.getColor(mContext, colorTarget);
    }

    /**
     * Order is unreleased, released, converted, e.g. index 1 is always the released color.
     */
    public int[] getReleaseColors() {
        return new int[] {
                getColor(Color.ColorTarget.UNRELEASED),
                getColor(Color.ColorTarget.RELEASED),
                getColor(Color.ColorTarget.CONVERTED)
        };
    }

    /**
     * Order is billable, nonbillable, other.
     */
    public int[] getBillableColors() {
        return new int[] {
                getColor(Color.ColorTarget.BILLABLE),
                getColor(Color.ColorTarget.NONBILLABLE),
                getColor(Color.ColorTarget.OTHER)
        };
    }

    /**
     * Only forwards to the current provider; the stored context and provider stay as they are.
     */
    public void clear() {

        mProvider.clear();
    }

}
