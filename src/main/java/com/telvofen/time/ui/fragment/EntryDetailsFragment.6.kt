package com.telvofen.time.ui.fragment

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.loader.app.LoaderManager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.telvofen.time.common.smartmemo.Match
import com.telvofen.time.core.model.entity.Client
import com.telvofen.time.core.model.entity.Entry
import com.telvofen.time.core.model.entity.Matter
import com.telvofen.time.core.translations.TranslationService
import com.telvofen.time.core.translations.Translations
import com.telvofen.time.loader.CapturedTimeTreeLoader
import com.telvofen.time.mvp.contract.EntryDetailsContract
import com.telvofen.time.service.ServiceManager
import com.telvofen.time.ui.R
import com.telvofen.time.ui.event.SaveEntryDataEvent
import org.greenrobot.eventbus.EventBus

@SuppressLint("ResourceAsColor")
class EntryDetailsFragment : EntryFormFragment(),
    TitledFragment,
    LoaderManager.LoaderCallbacks<CapturedTimeTreeLoader.CapturedTimeData>,
        EntryDetailsContract.View {
    private lateinit var presenter: EntryDetailsContract.Presenter
    private lateinit var entry: Entry
    private var smartMemoEnabled = false
    private var memoModeActive: Boolean = false
    private var memoMode: Boolean = true
    private var savedSmartEntry: Entry? = null
    private var coverLayout: FrameLayout? = null
    private var tabs: Array<TextView>? = null
    private var tabsLayout: LinearLayout? = null
    private var startListeningButton: FloatingActionButton? = null
    private lateinit var memoText: EditText
    private var matchesContainer: View? = null
    private var clientListContainer: View? = null
    private var mattersListContainer: View? = null
    private var memoFormView: View? = null

    /**
     * Pushes the presenter's parsed memo matches into the entry. Any field the memo no longer
     * matches (duration, client, matter) is reset, so the form always mirrors the current memo
     * text.
     */
    private fun updateFields() {
        var amountUpdated = false
        var clientUpdated = false
        var matterUpdated = false
        for (i in presenter.matches.indices) {
            if ((presenter.matches[i] as Match).isValid && (presenter.matches[i] as Match).type === Match.Type.Duration) {
                amountUpdated = true
                // A Duration match value is scaled by 60 before comparing, so a value of "1.5"
                // becomes 90; the event is posted only when that differs from the current amount.
                if (entry.amount != ((presenter.matches[i] as Match).value.toFloat() * 60).toLong()) {
                    EventBus.getDefault().post(SaveEntryDataEvent(6, ((presenter.matches[i] as Match).value.toFloat() * 60).toLong()))
                }
            }
        }
        if (presenter.selectedSmartMemoClient != null) {
            clientUpdated = true
            val newClient = Client(presenter.selectedSmartMemoClient!!.id)
            if (newClient != entry.client) {
                EventBus.getDefault().post(SaveEntryDataEvent(1, newClient))
                val value = idNameFormatter.format(
                    presenter.selectedSmartMemoClient!!.id,
                    if (preferencesManager.isUsingRekoop) presenter.formattedClientsToRaw.getValue(presenter.selectedSmartMemoClient!!).name else presenter.selectedSmartMemoClient!!.name
                )
                entryForm.clientLayout.setValue(value)
            }
        }
        if (presenter.selectedSmartMemoMatter != null) {
            matterUpdated = true
            val newMatter = Matter(presenter.selectedSmartMemoMatter!!.id)
            // The matter carries its parent client id, so equality with entry.matter also depends
            // on that client.
            newMatter.setClient(Client(presenter.selectedSmartMemoMatter!!.parentId))
            if (newMatter != entry.matter) {
                EventBus.getDefault().post(SaveEntryDataEvent(2, newMatter))
                val value = idNameFormatter.format(
                    presenter.selectedSmartMemoMatter!!.id,
                    if (preferencesManager.isUsingRekoop) presenter.formattedMattersToRaw.getValue(presenter.selectedSmartMemoMatter!!).name else presenter.selectedSmartMemoMatter!!.name
                )
                entryForm.matterLayout.setValue(value)
            }
        }
        // reset the fields the memo no longer matches
        if (!amountUpdated) {
            if (entry.amount != 0L) {
                EventBus.getDefault().post(SaveEntryDataEvent(6, 0L))
            }
        }
        if (!clientUpdated) {
            if (entry.client != null) {
                // The matter is cleared before the client so that the matter's dependent user
                // fields are dropped while the entry still holds the matter.
                if (entry.matter != null) ServiceManager.getUserFieldsService().clearDependencies(entry, entry.matter, ufHolder)
                entry.matter = null
                ServiceManager.getUserFieldsService().clearDependencies(entry, entry.client, ufHolder)
                entry.client = null
                entryForm.clientLayout.setValue(null as String?)
                entryForm.matterLayout.setValue(null as String?)
                updateEntryData()
                // Hours are redrawn after updateEntryData so the display follows the changed
                // entry.
                entryForm.hoursLayout.setHours(getGenericEntry()!!.getAmount(), getGenericEntry()!!.isCorrection())
            }
        }
        if (!matterUpdated) {
            if (entry.matter != null) {
                ServiceManager.getUserFieldsService().clearDependencies(entry, entry.matter, ufHolder)
                entry.matter = null
                entryForm.matterLayout.setValue(null as String?)
                updateEntryData()
                entryForm.hoursLayout.setHours(getGenericEntry()!!.getAmount(), getGenericEntry()!!.isCorrection())
            }
        }
    }

    private fun initCreationTabs(inflater: LayoutInflater) {
        // Clearing first keeps repeated calls from stacking a second set of tabs.
        tabsLayout?.removeAllViews()
        val view = inflater.inflate(R.layout.view_entry_form_tabs, null)
        val tabEntry = view.findViewById<TextView>(R.id.tab_entry)
        tabEntry.text = TranslationService.getTranslation(Translations.ENTRY_CREATION_MODE_ENTRY)
        val tabMemo = view.findViewById<TextView>(R.id.tab_memo)
        tabMemo.text = TranslationService.getTranslation(Translations.ENTRY_CREATION_MODE_MEMO)
        tabsLayout?.addView(view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT))
        // The tab highlight and form mode are restored from memoModeActive before any click
        // listener is attached.
        setTabSelected(if (memoModeActive) 1 else 0)
        toggleMode(memoModeActive)
        val tabClickListener = object : View.OnClickListener {
            override fun onClick(v: View) {
                // Any open client or matter list is closed before switching tabs so it does not
                // stay over the other form.
                hideClientsAndMattersPopups()
                when (v.id) {
                    R.id.tab_entry -> {
                        setTabSelected(0)
                        memoModeActive = false
                        if (smartMemoEnabled) try {
                            // Snapshot taken when leaving the memo tab; the memo tab compares
                            // against it on return. If cloning fails the older snapshot, or null,
                            // stays in place.
                            savedSmartEntry = entry.clone() as Entry
                        } catch (e: CloneNotSupportedException) {
                        }
                        toggleMode(false)
                    }
                    R.id.tab_memo -> {
                        setTabSelected(1)
                        memoModeActive = true
                        if (smartMemoEnabled && savedSmartEntry != null) {
                            // if smart entry was changed, fall to manual entry mode
                            if (!entriesAreEqualOnUI(savedSmartEntry!!, entry)) {
                                smartMemoEnabled = false
                                memoFormView?.findViewById<EditText?>(R.id.memoEditText)?.hint = ""
                                savedSmartEntry = null
                                matchesContainer!!.visibility = View.INVISIBLE
                                startListeningButton!!.visibility = View.GONE
                            }
                            processSmartMemo()
                        }
                        toggleMode(true)
                    }
                    else -> {}
                }
            }
        }
        tabs = arrayOf(tabEntry, tabMemo)
        tabs?.let {
            for (i in it.indices) {
                it[i].setOnClickListener(tabClickListener)
            }
        }
    }

    private fun hideClientsAndMattersPopups() {
        coverLayout?.visibility = View.GONE
        clientListContainer?.visibility = View.GONE
        mattersListContainer?.visibility = View.GONE
    }

    private fun processSmartMemo() {
        // Parsing runs only when all three flags allow it, so calls from the entry tab or with
        // smart memo off do nothing.
        if (!memoMode || !smartMemoEnabled || !memoModeActive) return
        startListeningButton!!.visibility = View.VISIBLE
        presenter.parseSmartMemo(memoText.text.toString())
        // Empty memo text hides the matches area, but parsing and the field reset still run.
        matchesContainer!!.visibility = if (memoText.text.isEmpty()) View.INVISIBLE else View.VISIBLE
        updateFields()
    }

}
