/*
 * Chains eight workflow steps that duplicate selected entries: limits calculation, date selection,
 * duplication, day-max validation, saving, message formatting, day-max message appending and a
 * popup message. Each step is a NullWorkflowStep until its setter replaces it. build wires the
 * steps as they stand at that moment, so the setters must run first. start wraps the selection in
 * a bundle and executes only the first step; the flow passes control onward.
 */
package com.telvofen.time.workflows.duplicate;

import com.telvofen.common.login.Common.ILog;
import com.telvofen.common.login.Common.SimpleReference;
import com.telvofen.common.login.Flow.CompositeFlow;
import com.telvofen.common.login.Flow.Flow;
import com.telvofen.common.login.ResultBundle.IBundleBuilder;
import com.telvofen.common.login.ResultBundle.IBundleResultCallback;
import com.telvofen.common.login.ResultBundle.IResultBundle;
import com.telvofen.common.login.ResultBundle.NullBundleResultCallback;
import com.telvofen.common.login.Steps.IWorkflowStep;
import com.telvofen.common.login.Steps.NullWorkflowStep;
import com.telvofen.time.core.model.entity.Entry;

import java.util.ArrayList;

public class StandardDuplicationWorkflow implements IDuplicationWorkflow {
	private final IBundleBuilder bundleBuilder;
	private final ILog log;

	/**
	 * Kept as a shared holder and seeded with a null callback, so the popup step always has a
	 * target; attach changes what the holder points to rather than replacing the holder.
	 */
	private SimpleReference<IBundleResultCallback> resultCallback = new SimpleReference<IBundleResultCallback>();

	private IWorkflowStep dateSelectionStep = new NullWorkflowStep();
	private IWorkflowStep duplicationStep = new NullWorkflowStep();
	private IWorkflowStep popupMessageStep = new NullWorkflowStep();
	private IWorkflowStep limitsCalculationStep = new NullWorkflowStep();
	private IWorkflowStep messageFormattingStep = new NullWorkflowStep();
	private IWorkflowStep entriesSavingStep = new NullWorkflowStep();
	private IWorkflowStep dayMaxValidationStep = new NullWorkflowStep();
	private IWorkflowStep appendDayMaxMessageStep = new NullWorkflowStep();

	public StandardDuplicationWorkflow(IBundleBuilder bundleBuilder, ILog log) {
		this.bundleBuilder = bundleBuilder;
		this.log = log;
		resultCallback.set(new NullBundleResultCallback());
	}

	public void attach(IBundleResultCallback resultCallback) {
		this.resultCallback.set(resultCallback);
	}

	public void setLimitsCalculationStep(IWorkflowStep limitsCalculationStep) {
		this.limitsCalculationStep = limitsCalculationStep;
	}

	public void setDateSelectionStep(IWorkflowStep dateSelectionStep) {
		this.dateSelectionStep = dateSelectionStep;
	}

	public void setDuplicationStep(IWorkflowStep duplicationStep) {
		this.duplicationStep = duplicationStep;
	}

	public void setDayMaxValidationStep(IWorkflowStep dayMaxValidationStep) {
		this.dayMaxValidationStep = dayMaxValidationStep;
	}

	public void setEntriesSavingStep(IWorkflowStep entriesSavingStep) {
		this.entriesSavingStep = entriesSavingStep;
	}

	public void setMessageFormattingStep(IWorkflowStep messageFormattingStep) {
		this.messageFormattingStep = messageFormattingStep;
	}

	public void setAppendDayMaxMessageStep(IWorkflowStep appendDayMaxMessageStep) {
		this.appendDayMaxMessageStep = appendDayMaxMessageStep;
	}

	public void setPopupMessageStep(IWorkflowStep popupMessageStep) {
		this.popupMessageStep = popupMessageStep;
	}

	@Override
	public void start(ArrayList<Entry> selection) {
		// The selection becomes the bundle's value, which the first step reads.
		IResultBundle bundle = bundleBuilder.withValue(selection).build();

		// The later steps run only if build has already wired them into the flow.
		limitsCalculationStep.execute(bundle);
	}

	private void createFlow() {
		CompositeFlow flow = new CompositeFlow();

		// Each onNext call appends the next step in order, so reordering these lines reorders the
		// workflow.
		Flow localFlow = new Flow(log);
		localFlow.startFrom(limitsCalculationStep);
		localFlow.onNext(dateSelectionStep);
		localFlow.onNext(duplicationStep);
		localFlow.onNext(dayMaxValidationStep);
		localFlow.onNext(entriesSavingStep);
		localFlow.onNext(messageFormattingStep);
		localFlow.onNext(appendDayMaxMessageStep);
		// The final step's result goes to the callback holder, which is the caller's callback once
		// attach has run.
		localFlow.onNext(popupMessageStep, resultCallback);
        flow.add(localFlow);
    }

	public void build() {
		createFlow();
	}
}
