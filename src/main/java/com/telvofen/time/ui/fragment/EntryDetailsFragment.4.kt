package com.telvofen.time.ui.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.text.Editable
import android.text.Selection
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.loader.app.LoaderManager

import com.github.johnkil.print.PrintView
import com.google.android.material.chip.Chip
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.telvofen.time.R
import com.telvofen.time.core.settings.SettingsService
import com.telvofen.time.core.utils.DateUtils
import com.telvofen.time.core.utils.DeviceUtils
import com.telvofen.time.core.utils.IntervalsUtils
import com.telvofen.time.core.utils.RoundingUtils
import com.telvofen.time.core.utils.TextUtils
import com.telvofen.time.loader.CapturedTimeTreeLoader
import com.telvofen.time.mvp.contract.EntryDetailsContract
import com.telvofen.time.service.ServiceManager
import com.telvofen.time.ui.view.SwipeDismissTouchListener
import com.telvofen.time.ui.view.Timer

import java.util.ArrayList
import java.util.HashSet
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout

@SuppressLint("ResourceAsColor")
class EntryDetailsFragment : EntryFormFragment(),
    TitledFragment,
    LoaderManager.LoaderCallbacks<CapturedTimeTreeLoader.CapturedTimeData>,
    EntryDetailsContract.View {

    companion object {
        private var captureOpened = false
        private val TAG = EntryDetailsFragment::class.java.simpleName
    }

    private lateinit var entry: Entry

    private var captureContainer: ViewGroup? = null
    private var coverLayout: FrameLayout? = null

    private var entryFormView: View? = null
    private var memoFormView: View? = null
    private var entryStatusTv: TextView? = null
    private var entryStatusLayout: RelativeLayout? = null
    private var entryStatusIcon: PrintView? = null
    private var tabsLayout: LinearLayout? = null
    private lateinit var memoText: EditText
    private var clientList: ListView? = null
    private var mattersList: ListView? = null
    private var durationMatchChip: Chip? = null
    private var clientMatchChip: Chip? = null
    private var matterMatchChip: Chip? = null
    private var clientListContainer: View? = null
    private lateinit var memoDate: TextView
    private var mPullToRefreshLayout: PullToRefreshLayout? = null

    private var startListeningButton: FloatingActionButton? = null

    private var memoMode = true
    private var mattersListContainer: View? = null
    private var matchesContainer: View? = null
    private var entryEditingWasCancelled = true

    private val proposedEntryIds = HashSet<String>()

    private val deviceInfo: DeviceUtils = DeviceUtils.getInstance()

    // Binds the entry form and memo views and wires up their listeners.
    private fun init(inflater: LayoutInflater, view: View): View {
        val activity = activity!!

        tabsLayout = activity.findViewById(com.telvofen.time.ui.R.id.tabs_layout)
        entryFormView = view.findViewById(R.id.entry_form_mode)
        memoFormView = view.findViewById(com.telvofen.time.ui.R.id.entry_form_memo_mode)
        mPullToRefreshLayout = view.findViewById(com.telvofen.time.ui.R.id.ptr_layout)
        captureContainer = view.findViewById(R.id.capture_form_container)
        memoDate = view.findViewById(com.telvofen.time.ui.R.id.memo_date)
        entryStatusTv = view.findViewById(com.telvofen.time.ui.R.id.entry_status)
        entryStatusIcon = view.findViewById(com.telvofen.time.ui.R.id.entry_status_icon)
        entryStatusLayout = view.findViewById(com.telvofen.time.ui.R.id.entry_status_layout)

        durationMatchChip = memoFormView!!.findViewById(com.telvofen.time.ui.R.id.duration_match)
        clientList = memoFormView!!.findViewById(com.telvofen.time.ui.R.id.clients_list)
        clientListContainer = memoFormView!!.findViewById(com.telvofen.time.ui.R.id.clients_list_container)
        mattersList = memoFormView!!.findViewById(com.telvofen.time.ui.R.id.matters_list)
        mattersListContainer = memoFormView!!.findViewById(com.telvofen.time.ui.R.id.matters_list_container)
        matchesContainer = memoFormView!!.findViewById(com.telvofen.time.ui.R.id.matches)
        coverLayout = memoFormView?.findViewById(com.telvofen.time.ui.R.id.cover)
        clientMatchChip = memoFormView?.findViewById(com.telvofen.time.ui.R.id.client_match)
        matterMatchChip = memoFormView?.findViewById(com.telvofen.time.ui.R.id.matter_match)

        startListeningButton = memoFormView!!.findViewById(com.telvofen.time.ui.R.id.start_listening)
        if (startListeningButton != null) {
            startListeningButton!!.setOnClickListener(View.OnClickListener {
                hideClientsAndMattersPopups()
                val listenIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                listenIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                startActivityForResult(listenIntent, 777)
            })
        }

        // When voice recognition is disabled, the button stays in the layout but is made invisible
        // and inert. Its click listener is still attached above.
        if (SettingsService.isVoiceRecognitionDisabled()) {
            startListeningButton?.isEnabled = false
            startListeningButton?.isClickable = false
            startListeningButton?.alpha = 0f
        }

        // Nothing is shown for an empty status. For a releasable, synchronized entry, the status
        // banner is skipped and pull-to-refresh is set up, except for corrections. Every other
        // non-empty status shows the banner.
        val statusText = entryStatus
        if (!TextUtils.isEmpty(statusText)) {
            if (entry.isReleasable && entry.isSynchronized) {
                if (!entry.isCorrection) {
                    initPullToRefresh()
                }
            } else {
                val isOpened = entry.openedInterval != null
                entryStatusLayout?.visibility = View.VISIBLE
                // A running entry gets the stopwatch icon. Any other status gets the alert icon.
                if (isOpened) {
                    entryStatusIcon?.setIconFont(resources.getString(R.string.font_symbolicons_block))
                    entryStatusIcon?.setIconText(resources.getString(com.telvofen.time.ui.R.string.ss_symbolicons_stopwatch))
                } else {
                    entryStatusIcon?.setIconFont(resources.getString(R.string.font_standard))
                    entryStatusIcon?.setIconText(resources.getString(com.telvofen.time.ui.R.string.ss_standard_alert))
                }
                entryStatusTv!!.text = statusText
            }
        }

        entryForm = view.findViewById(com.telvofen.time.ui.R.id.entryForm)
        // The single-interval server setting changes how interval totals are summed. It is read
        // once here and used for both the rounded amount and the displayed time.
        val singleInterval = serverCapabilitiesProvider.getServerCapabilitiesData().isSingleInterval()
        if (!readOnlyEntry) {
            // Corrections take their amount from the manual adjustment alone, with no interval
            // time and no rounding. Other entries round manual adjustment plus interval total
            // using the entry's validations. Read-only entries keep their stored amount.
            if (entry.isCorrection) {
                entry.amount = entry.manualAdjustment
            } else {
                entry.amount = RoundingUtils.roundTime(
                    ServiceManager.getUserFieldsService().getEntryValidations(entry, ufHolder),
                    entry.manualAdjustment + IntervalsUtils.getTotalTimeForEntryIntervals(entry.intervals, singleInterval)
                )
            }
        }
        val hoursLayout = entryForm.hoursLayout
        // The hours display shows the unrounded total. This is the manual adjustment plus
        // intervals summed with the extra false flag, times 1000, so the seconds become
        // milliseconds.
        hoursLayout.setTime(
            (entry.manualAdjustment + IntervalsUtils.getTotalTimeForEntryIntervals(
                entry.intervals,
                false,
                singleInterval
            )) * 1000L
        )
        entryForm.hoursLayout.setRunning(entry.openedInterval != null)
        entryForm.fillEntryData(entry, ufHolder!!.userFieldsList)
        memoDate.text = DateUtils.getMemoFormatString(entry.workDate)

        val clientsDismissCallbacks = object : SwipeDismissTouchListener.DismissCallbacks {
            override fun canDismiss(token: Any?): Boolean {
                return !readOnlyEntry && entry.client != null
            }

            // Clearing the client also clears the matter. Matter dependencies are cleared first,
            // then the client's, so that no user field that depends on a removed value stays set.
            override fun onDismiss(view: View, token: Any?) {
                if (entry.matter != null) {
                    ServiceManager.getUserFieldsService().clearDependencies(entry, entry.matter, ufHolder!!)
                }
                entry.matter = null
                ServiceManager.getUserFieldsService().clearDependencies(entry, entry.client, ufHolder!!)
                entry.client = null
                entryForm.clientLayout!!.value = null
                entryForm.matterLayout!!.value = null

                updateEntryData()

                // Hours are refreshed from the rebuilt generic entry after updateEntryData, since
                // removing the client or matter can change the entry's amount.
                val genericEntry = genericEntry
                if (genericEntry != null) {
                    entryForm.hoursLayout.setHours(genericEntry.amount, genericEntry.isCorrection)
                }
            }
        }
        entryForm.clientLayout!!.setOnTouchListener(SwipeDismissTouchListener(entryForm.clientLayout, null, clientsDismissCallbacks))
        val mattersDismissCallbacks = object : SwipeDismissTouchListener.DismissCallbacks {
            override fun canDismiss(token: Any?): Boolean {
                return !readOnlyEntry && entry.matter != null
            }

            override fun onDismiss(view: View, token: Any?) {
                ServiceManager.getUserFieldsService().clearDependencies(entry, entry.matter, ufHolder!!)
                entry.matter = null
                entryForm.matterLayout!!.value = null

                updateEntryData()

                val genericEntry = genericEntry
                if (genericEntry != null) {
                    entryForm.hoursLayout.setHours(genericEntry.amount, genericEntry.isCorrection)
                }
            }
        }
        entryForm.matterLayout!!.setOnTouchListener(SwipeDismissTouchListener(entryForm.matterLayout, null, mattersDismissCallbacks))
        val narrativeTextField = entryForm.narrativeEditText
        narrativeTextField.isEnabled = !readOnlyEntry
        if (!readOnlyEntry) {
            entryForm.ebillingStatusLayout!!.setOnClickListener(this)
            entryForm.workDateLayout!!.setOnClickListener(this)
            entryForm.clientLayout!!.setOnClickListener(this)
            entryForm.matterLayout!!.setOnClickListener(this)
            // An entry with an open interval is running. A tap on hours stops the timer instead of
            // opening the editor, and the work date is locked while time is running.
            if (entry.openedInterval == null) {
                entryForm.hoursLayout.setOnClickListener(this)
                entryForm.workDateLayout!!.isClickable = true
            } else {
                entryForm.hoursLayout.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        stopTimer()
                    }
                })
                entryForm.workDateLayout!!.isClickable = false
            }
            entryForm.hoursLayout.setTimerListener(object : Timer.TimerListener {
                override fun onTimerStarted() {
                    startTimer()
                }

                override fun onTimerStopped() {
                    stopTimer()
                }
            })
        }

        entryForm.hoursLayout.getCapturedContainerView().setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // On dual-panel devices, captured time opens in the side container within this
                // screen. Elsewhere it replaces this fragment on the back stack.
                // entryEditingWasCancelled is set to false first so that leaving for that screen
                // is not treated as a cancel.
                if (deviceInfo.isDualPanel) {
                    // captureOpened lives in the companion object, so it is shared by all
                    // instances and outlives this fragment.
                    captureOpened = true
                    if (captureContainer != null) {
                        captureContainer!!.visibility = View.VISIBLE
                        entryForm.hoursLayout.showOrHideCapturedTime(false)
                    }
                } else {
                    entryEditingWasCancelled = false
                    val fragment = CapturedEntriesFragment()
                    val args = Bundle()
                    args.putSerializable("_argDate", entry.workDate)
                    args.putBoolean("entryForm", true)
                    // The proposed ids are copied into a new ArrayList because the bundle needs a
                    // list, not a HashSet.
                    args.putStringArrayList("proposedEntryIds", ArrayList(proposedEntryIds))
                    args.putBoolean("isReadOnly", readOnlyEntry)

                    fragment.arguments = args
                    this@EntryDetailsFragment.activity!!.supportFragmentManager.beginTransaction()
                        .setCustomAnimations(com.telvofen.time.ui.R.anim.slide_in_in, com.telvofen.time.ui.R.anim.slide_in_out,
                            com.telvofen.time.ui.R.anim.slide_out_in, com.telvofen.time.ui.R.anim.slide_out_out)
                        .replace(com.telvofen.time.ui.R.id.fragment, fragment, CapturedEntriesFragment.TAG).addToBackStack(CapturedEntriesFragment.TAG).commit()
                }
            }
        })


        // Inline capture needs a dual-panel device and the captured-time setting. Corrections
        // never get it.
        if (deviceInfo.isDualPanel && SettingsService.enableTimeCaptureOnEntryForm(preferencesManager.showCapturedTime())) {
            if (!entry.isCorrection) {
                initCapture()
            }
        }

        initSmartMemo()

        // memoText is assigned only after initSmartMemo. Anything that initSmartMemo calls must
        // not read memoText, because it is lateinit and not yet set.
        memoText = view.findViewById(com.telvofen.time.ui.R.id.memoEditText)

        if (SettingsService.isVoiceRecognitionDisabled()) {
            // This asks the keyboard not to learn from or personalise memo input when voice
            // recognition is disabled.
            memoText.imeOptions = EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
            memoText.privateImeOptions = "nm"
        }

        // Mirrors memo edits into the narrative field.
        memoText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {
            }

            // Runs on every memo edit, including the memo's own setText in the narrative watcher.
            // The inequality check stops the two watchers from echoing each other forever: once
            // both fields hold the same text, nothing more is written.
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                if (narrativeTextField.text.toString() != charSequence.toString()) {
                    // The cursor is read before the narrative is changed, so it matches the memo
                    // text the user just edited.
                    if (memoText.hasFocus()) {
                        ncFieldCursorPosition = Selection.getSelectionStart(memoText.text)
                    }
                    // Applies only the changed span (start, before, count) to the narrative
                    // instead of replacing the whole text. The narrative's cursor and spans
                    // outside the edit are then left alone. For example, typing "x" at offset 5
                    // gives before=0, count=1 and inserts one character at 5.
                    if (before > 0 && count == 0) {
                        narrativeTextField.editableText.delete(start, before + start)
                    } else if (before > 0 && count > 0) {
                        narrativeTextField.editableText.replace(start, start + before, charSequence, start, start + count)
                    } else if (before == 0 && count > 0) {
                        narrativeTextField.editableText.insert(start, charSequence, start, start + count)
                    }

                    // If the narrative still differs after the span edit, for example because it
                    // rejected or changed the input, the memo is reset to the narrative. The
                    // narrative text is the one that wins.
                    if (!TextUtils.isEqual(charSequence.toString(), narrativeTextField.text.toString())) {
                        memoText.setText(narrativeTextField.text)
                        // ncFieldCursorPosition is only refreshed while the memo has focus.
                        // Otherwise the last stored position is reused and may be stale for the
                        // new text.
                        memoText.setSelection(ncFieldCursorPosition)
                    }
                }
            }

            override fun afterTextChanged(editable: Editable) {
                processSmartMemo()
            }
        })

        // Mirrors narrative edits back into the memo field.
        narrativeTextField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {}

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

            // Copies the full text back instead of a span. setSelection uses the narrative's
            // selection start as an index into the memo, which holds if both now have the same
            // text.
            override fun afterTextChanged(editable: Editable) {
                if (memoText.text.toString() != editable.toString()) {
                    memoText.setText(editable.toString())
                    memoText.setSelection(Selection.getSelectionStart(narrativeTextField.text))
                }
            }
        })

        // Creation tabs are built only in memo mode, after both text fields are linked.
        if (memoMode) {
            initCreationTabs(inflater)
        }

        // Corrections never show captured time, including when it was shown by default above.
        if (entry.isCorrection) {
            entryForm.hoursLayout.showOrHideCapturedTime(false)
        }

        updateAdditionalEntryData()

        return view
    }


}
