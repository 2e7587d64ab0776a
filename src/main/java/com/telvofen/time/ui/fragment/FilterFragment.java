/*
 * onCreate loads the DataFilter from PreferencesManager. onCreateView binds eight check boxes
 * through box(), which makes this fragment their listener, and fill() copies the filter into them.
 * The billing and release boxes are stored together as one bit mask, while the releasable and
 * not-releasable boxes are stored as named filter params. Every user change, and Reset, runs
 * save() and then fill(). So the boxes show what was just saved, and the two releasable boxes are
 * enabled only while "unreleased" is checked.
 */
package com.telvofen.time.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.telvofen.time.R;
import com.telvofen.time.core.model.DataFilter;
import com.telvofen.time.core.model.entity.Billable;
import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;
import com.telvofen.time.core.utils.MappingUtils;
import com.telvofen.time.core.utils.PreferencesManager;
import com.telvofen.time.service.BillableService;
import com.telvofen.time.service.ServiceManager;
import com.telvofen.time.ui.event.FilterUpdatedEvent;
import com.telvofen.time.ui.view.SectionHeader;

import org.greenrobot.eventbus.EventBus;

/**
 * Chooses which entries the timesheet shows: by billing type and by release state (unreleased
 * ones split into releasable and not releasable). Every change is saved at once and announced
 * with a FilterUpdatedEvent.
 */
public class FilterFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener {

    private PreferencesManager preferencesManager;
    /**
     * One filter object is edited in place and written back to preferences by save().
     */
    private DataFilter filter;

    private CheckBox billable, nonBillable, proBono, unreleased, releasable, nonReleasable, released, converted;
    /** Set while the boxes are filled from the filter, so that filling saves nothing. */
    private boolean filling;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferencesManager = new PreferencesManager(getActivity());
        filter = preferencesManager.getFilter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.mainscreen_filter, container, false);
        BillableService billableService = ServiceManager.getBillableService();
        ((SectionHeader) v.findViewById(R.id.filter_billable_caption))
                .setText(TranslationService.getTranslation(Translations.FILTER_BY_BILLABLE_CAPTION));
        ((SectionHeader) v.findViewById(R.id.filter_released_caption))
                .setText(TranslationService.getTranslation(Translations.FILTER_BY_RELEASED_CAPTION));
        billable = box(v, R.id.filter_billable, billableService.getBillableCategoryName(Billable.BillableType.BILLABLE));
        nonBillable = box(v, R.id.filter_nonbillable, billableService.getBillableCategoryName(Billable.BillableType.NON_BILLABLE));
        proBono = box(v, R.id.filter_probono, billableService.getBillableCategoryName(Billable.BillableType.OTHER));
        unreleased = box(v, R.id.filter_unreleased, TranslationService.getTranslation(Translations.FILTER_UNRELEASED_CAPTION));
        releasable = box(v, R.id.filter_releasable, TranslationService.getTranslation(Translations.FILTER_RELEASABLE_CAPTION));
        nonReleasable = box(v, R.id.filter_nonreleasable, TranslationService.getTranslation(Translations.FILTER_NONRELEASABLE_CAPTION));
        released = box(v, R.id.filter_released, TranslationService.getTranslation(Translations.FILTER_RELEASED_CAPTION));
        converted = box(v, R.id.filter_converted, TranslationService.getTranslation(Translations.FILTER_CONVERTED_CAPTION));
        Button reset = v.findViewById(R.id.filter_reset);
        reset.setText(TranslationService.getTranslation(Translations.BTN_FILTER_RESET_CAPTION));
        // Reset saves before filling, so the cleared filter is persisted and announced first.
        reset.setOnClickListener(view -> {
            filter.reset();
            save();
            fill();
        });
        // The listeners are already set by box(), so this first fill relies on the filling flag to
        // save nothing.
        fill();
        return v;
    }

    /**
     * Every box gets this fragment as its listener, so onCheckedChanged tells them apart by
     * identity.
     */
    private CheckBox box(View root, int id, String caption) {
        CheckBox box = root.findViewById(id);
        box.setText(caption);
        box.setOnCheckedChangeListener(this);
        return box;
    }

    /**
     * The "filling" flag is raised around the setChecked calls, which would otherwise call
     * onCheckedChanged.
     */
    private void fill() {
        filling = true;
        billable.setChecked(filter.needBillable());
        nonBillable.setChecked(filter.needNonbillable());
        proBono.setChecked(filter.needOther());
        unreleased.setChecked(filter.needUnreleased());
        releasable.setChecked(filter.needReleaseable());
        nonReleasable.setChecked(filter.needNonReleaseable());
        released.setChecked(filter.needReleased());
        converted.setChecked(filter.needConverted());
        // The releasable kinds are parts of the unreleased state.
        releasable.setEnabled(filter.needUnreleased());
        nonReleasable.setEnabled(filter.needUnreleased());
        filling = false;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        if (filling) {
            return;
        }
        // The two releasable boxes change only params and leave the mask untouched. So their state
        // is kept while "unreleased" is off and the boxes are disabled.
        if (button == releasable || button == nonReleasable) {
            String param = button == releasable ? DataFilter.PARAM_RELEASEABLE : DataFilter.PARAM_NONRELEASEABLE;
            // A missing param counts as shown, so only an excluded kind is written.
            if (isChecked) {
                filter.deleteParam(param);
            } else {
                filter.setParam(param, Boolean.FALSE.toString());
            }
        } else {
            // The mask is rebuilt from all six boxes rather than by flipping one bit, so it always
            // matches the screen. For example, with only billable and unreleased checked, the mask
            // is FLAG_BILLABLE | FLAG_UNRELEASED and every other flag is clear.
            int mask = 0;
            mask |= billable.isChecked() ? DataFilter.FilterFlags.FLAG_BILLABLE : 0;
            mask |= nonBillable.isChecked() ? DataFilter.FilterFlags.FLAG_NON_BILLABLE : 0;
            mask |= proBono.isChecked() ? DataFilter.FilterFlags.FLAG_PRO_BONO : 0;
            mask |= unreleased.isChecked() ? DataFilter.FilterFlags.FLAG_UNRELEASED : 0;
            mask |= released.isChecked() ? DataFilter.FilterFlags.FLAG_RELEASED : 0;
            mask |= converted.isChecked() ? DataFilter.FilterFlags.FLAG_CONVERTED : 0;
            filter.setMask(mask);
        }
        // fill() runs after save() so the releasable boxes are enabled or disabled as soon as
        // "unreleased" is toggled.
        save();
        fill();
    }

    private void save() {
        // The mask and the params are persisted as two separate preferences; the params map is
        // first converted with MappingUtils.fromMap.
        preferencesManager.putFilterMask(filter.getMask());
        preferencesManager.putFilterParams(MappingUtils.fromMap(filter.getParams()));
        // The event is posted only after both values have been written.
        EventBus.getDefault().post(new FilterUpdatedEvent());
    }

    @Override
    public String getTitle() {
        return TranslationService.getTranslation(Translations.MENU_FILTER);
    }
}
