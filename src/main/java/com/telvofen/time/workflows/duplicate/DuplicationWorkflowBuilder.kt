/*
 * Builds a duplication workflow from a fixed chain of steps and ties it to a WorkflowFragment kept
 * in the supplied fragment container. Callers set collaborators through the chained setters, then
 * call attach. attach checks two of them and looks up a WorkflowFragment by its class-name tag. It
 * then either builds a new workflow with a new fragment or reuses the workflow that fragment
 * holds, rebuilding it when that is null.
 */
package com.telvofen.time.workflows.duplicate

import com.telvofen.common.login.Common.ILog
import com.telvofen.common.login.Fragment.FragmentViewManager
import com.telvofen.common.login.Fragment.IFragmentContainer
import com.telvofen.common.login.Fragment.PopupMessageFragment
import com.telvofen.common.login.Fragment.WorkflowFragment
import com.telvofen.common.login.ResultBundle.BundleBuilder
import com.telvofen.common.login.ResultBundle.IBundleResultCallback
import com.telvofen.common.login.Steps.FragmentWorkflowStep
import com.telvofen.common.login.Steps.IWorkflowStep
import com.telvofen.common.login.Workflow.IWorkflow
import com.telvofen.time.core.provider.ServerCapabilitiesProvider
import com.telvofen.time.core.settings.SettingsServiceWrapper
import com.telvofen.time.core.translations.TranslationService
import com.telvofen.time.core.translations.Translations
import com.telvofen.time.core.utils.CurrentDateProvider
import com.telvofen.time.core.utils.PreferencesManager
import com.telvofen.time.service.RoundingService
import com.telvofen.time.service.ServiceManager

/**
 * attach reads fragmentContainer and resultCallback on every path, and log whenever a workflow is
 * built, so leaving any of them unset throws UninitializedPropertyAccessException.
 */
class DuplicationWorkflowBuilder {
    private lateinit var fragmentContainer: IFragmentContainer
    private lateinit var log: ILog
    private lateinit var preferencesManager: PreferencesManager
    private lateinit var serverCapabilitiesProvider: ServerCapabilitiesProvider
    private lateinit var resultCallback: IBundleResultCallback

    /**
     * Each setter stores its argument and returns this builder, so the calls chain in any order.
     */
    fun inside(fragmentContainer: IFragmentContainer): DuplicationWorkflowBuilder {
        this.fragmentContainer = fragmentContainer
        return this
    }

    fun logs(log: ILog): DuplicationWorkflowBuilder {
        this.log = log
        return this
    }

    fun preferenceManager(preferencesManager: PreferencesManager): DuplicationWorkflowBuilder {
        this.preferencesManager = preferencesManager
        return this
    }

    fun serverCapabilities(serverCapabilitiesProvider: ServerCapabilitiesProvider): DuplicationWorkflowBuilder {
        this.serverCapabilitiesProvider = serverCapabilitiesProvider
        return this
    }

    fun doOnFinish(resultCallback: IBundleResultCallback): DuplicationWorkflowBuilder {
        this.resultCallback = resultCallback
        return this
    }

    /**
     * Calling this again with the same container finds the fragment added earlier and reuses its
     * workflow; the cast throws ClassCastException if that fragment holds another workflow type.
     */
    fun attach(): IDuplicationWorkflow {
        // Fails with WorkflowConfigurationException before any fragment is looked up or added.
        if (::preferencesManager.isInitialized.not()) {
            throw WorkflowConfigurationException("Can't attach DuplicationWorkflow. PreferencesManager is not initialized.")
        }

        if (::serverCapabilitiesProvider.isInitialized.not()) {
            throw WorkflowConfigurationException("Can't attach DuplicationWorkflow. ServerCapabilitiesProvider is not initialized.")
        }

        // Nullable because a reused fragment may hold no workflow; every branch sets it before the
        // return.
        var result: StandardDuplicationWorkflow?
        val existingWorkflowFragment = fragmentContainer
            .get(WorkflowFragment::class.java.toString()) as WorkflowFragment?

        if (existingWorkflowFragment == null) {
            result = createWorkflow()
            // Adds a fresh fragment under the same tag the lookup above searches for.
            configureNewWorkflowFragment(result)
        } else {
            // Reuse the workflow kept by an already attached fragment, recreating it if it was lost
            result = existingWorkflowFragment.workflow as StandardDuplicationWorkflow?
            if (result == null) {
                log.info(
                    StandardDuplicationWorkflow::class.java.simpleName +
                            " is null when is held by not-null " +
                            WorkflowFragment::class.java.simpleName + "."
                )
                // createWorkflow attaches resultCallback itself, so this branch needs no separate
                // attach call.
                result = createWorkflow()
                existingWorkflowFragment.workflow = result
                log.info(
                    StandardDuplicationWorkflow::class.java.simpleName +
                            " has been recreated and reattached to existing " +
                            WorkflowFragment::class.java.simpleName + "."
                )
            } else {
                // Rebinds the surviving workflow to the callback given to this builder.
                result.attach(resultCallback)
            }
            // Runs in both reuse branches, so the found fragment refers to the container passed to
            // this builder.
            existingWorkflowFragment.fragmentContainer = fragmentContainer
        }

        return result
    }

    /**
     * Hands all eight steps to the workflow, then attaches the callback and calls build, so build
     * runs only once every step and the callback are set.
     */
    private fun createWorkflow(): StandardDuplicationWorkflow {
        // settingsService goes to the limits and day-max validation steps; entryService goes to
        // those two plus the duplication and saving steps.
        val settingsService = SettingsServiceWrapper()
        val entryService = ServiceManager.getEntryService()

        // The workflow and every step each get their own new BundleBuilder.
        val workflow = StandardDuplicationWorkflow(BundleBuilder(), log)

        workflow.setLimitsCalculationStep(
            DaysLimitsCalculationStep(
                settingsService,
                entryService,
                CurrentDateProvider(),
                BundleBuilder(),
                log
            )
        )

        workflow.setDateSelectionStep(createDateSelectionStep(FragmentViewManager(fragmentContainer)))

        workflow.setDuplicationStep(
            EntriesDuplicationStep(
                preferencesManager,
                serverCapabilitiesProvider,
                entryService,
                ServiceManager.getEntryTemplateService(),
                BundleBuilder(),
                log
            )
        )

        workflow.setDayMaxValidationStep(
            DayMaxValidationStep(
                serverCapabilitiesProvider,
                RoundingService(),
                entryService,
                settingsService,
                BundleBuilder(),
                log
            )
        )

        workflow.setEntriesSavingStep(EntriesSavingStep(serverCapabilitiesProvider, entryService, BundleBuilder(), log))

        workflow.setMessageFormattingStep(createMessageFormattingStep())

        workflow.setAppendDayMaxMessageStep(
            AppendDayMaxMessageStep(
                serverCapabilitiesProvider,
                BundleBuilder(),
                log
            )
        )

        workflow.setPopupMessageStep(FragmentWorkflowStep(fragmentContainer, PopupMessageFragment()))

        workflow.attach(resultCallback)
        workflow.build()

        return workflow
    }

    /**
     * Registers the fragment under the class-name tag attach searches for, so later attaches find
     * it.
     */
    private fun configureNewWorkflowFragment(workflow: IWorkflow) {
        val workflowFragment = WorkflowFragment()
        workflowFragment.workflow = workflow
        workflowFragment.fragmentContainer = fragmentContainer

        fragmentContainer.add(workflowFragment, WorkflowFragment::class.java.toString())
    }

    /**
     * Translations are fetched here and passed as fixed strings, so a reused workflow keeps the
     * texts it was built with.
     */
    private fun createMessageFormattingStep(): IWorkflowStep {
        return CountMessageFormattingStep(
            TranslationService.getTranslation(Translations.ENTRIES_DUPLICATED),
            TranslationService.getTranslation(Translations.TIME_ENTRY),
            TranslationService.getTranslation(Translations.TIME_ENTRIES),
            "",
            "value",
            BundleBuilder(),
            log
        )
    }

    private fun createDateSelectionStep(viewManager: FragmentViewManager): IWorkflowStep {
        // The fragment gets its translated title and captions before the step wraps it with the
        // view manager.
        val dateSelectionFragment = DateSelectionFragment().apply {
            title = TranslationService.getTranslation(Translations.SELECT_DATE_TO_DUPLICATE)
            cancellationCaption = TranslationService.getTranslation(Translations.BTN_CANCEL_CAPTION)
            confirmationCaption = TranslationService.getTranslation(Translations.BTN_CONFIRM_CAPTION)
        }

        return DateSelectionStep(dateSelectionFragment, viewManager, BundleBuilder(), log)
    }
}
