/*
 * This step does not answer from execute. It waits for the user's choice. execute checks for the
 * two limits from DaysLimitsCalculationStep, keeps the bundle, configures the view and shows it.
 * The result is emitted later by the listeners that the constructor registers once. Next emits the
 * kept bundle plus the chosen date, while Cancel emits a fresh bundle carrying only the "cancel"
 * action.
 */
package com.telvofen.time.workflows.duplicate;

import com.telvofen.common.login.Common.ILog;
import com.telvofen.common.login.Fragment.IViewManager;
import com.telvofen.common.login.ResultBundle.IBundleBuilder;
import com.telvofen.common.login.ResultBundle.IBundleResultCallback;
import com.telvofen.common.login.ResultBundle.IResultBundle;
import com.telvofen.common.login.Steps.IWorkflowStep;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;

/**
 * Shows the date selection view within the limits the previous step worked out. Confirming passes
 * the incoming bundle on with the chosen date; cancelling emits a "cancel" action.
 */
public class DateSelectionStep implements IWorkflowStep {

    private final List<IBundleResultCallback> resultCallbacks = new ArrayList<>();
    private final IDateSelectionView view;
    private final IViewManager viewManager;
    private final IBundleBuilder bundleBuilder;
    private final ILog log;

    /**
     * The bundle of the last execute, which the chosen date is added to.
     */
    private IResultBundle request;

    public DateSelectionStep(IDateSelectionView view, IViewManager viewManager, IBundleBuilder bundleBuilder, ILog log) {
        this.view = view;
        this.viewManager = viewManager;
        this.bundleBuilder = bundleBuilder;
        this.log = log;

        // This listener is registered once and reused on every execute. It reads request when it
        // fires, so it always builds on the bundle of the latest shown selection.
        view.setListener(IDateSelectionView.Action.Next, new IDateSelectionView.ActionListener() {
            @Override
            public void triggered(LocalDate selectedDate) {
                bundleBuilder.basedOn(request).withSuccess().withAction("next")
                        .with(DaysLimitsCalculationStep.SELECTED_DATE, selectedDate)
                        .emit(resultCallbacks);
            }
        });
        view.setListener(IDateSelectionView.Action.Cancel, new IDateSelectionView.ActionListener() {
            @Override
            public void triggered(LocalDate selectedDate) {
                // This bundle is not based on request, so nothing from the incoming bundle travels
                // with a cancellation.
                bundleBuilder.withSuccess().withAction("cancel").emit(resultCallbacks);
            }
        });
    }

    @Override
    public void execute(IResultBundle bundle) {
        // Both limits are needed to bound the picker. Without them the step emits an error and
        // shows nothing.
        if (!bundle.has(DaysLimitsCalculationStep.PAST_DAYS_LIMIT, DaysLimitsCalculationStep.FUTURE_DAYS_LIMIT)) {
            String errorMessage = "Unexpected error: invalid request in " + DateSelectionStep.class.getName();
            log.error(errorMessage);
            bundleBuilder.withError().withValue(errorMessage).emit(resultCallbacks);
            return;
        }
        // The bundle is kept only once it has passed the check, so a rejected bundle never becomes
        // the base of a later Next.
        request = bundle;
        // The limits are copied into final locals so the providers below return fixed values. The
        // cast fails if a stored limit is not an Integer.
        final int pastLimit = (Integer) bundle.get(DaysLimitsCalculationStep.PAST_DAYS_LIMIT);
        final int futureLimit = (Integer) bundle.get(DaysLimitsCalculationStep.FUTURE_DAYS_LIMIT);
        view.setPastDaysLimitProvider(() -> pastLimit);
        view.setFutureDaysLimitProvider(() -> futureLimit);
        // The cast lets null through when no date is stored; DateSelectionFragment then opens
        // without a preset date.
        view.setSelectedDate((LocalDate) bundle.get(DaysLimitsCalculationStep.SELECTED_DATE));
        viewManager.show(view);
    }

    @Override
    public void addResultCallback(IBundleResultCallback callback) {
        resultCallbacks.add(callback);
    }
}
