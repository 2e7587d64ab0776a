package com.telvofen.time.ui.fragment

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.app.Activity
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewTreeObserver
import android.widget.AdapterView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ListView
import androidx.loader.app.LoaderManager
import com.github.mrengineer13.snackbar.SnackBar
import com.google.android.material.chip.Chip
import com.telvofen.time.adapter.MatchedValidationAdapter
import com.telvofen.time.common.smartmemo.Match
import com.telvofen.time.common.smartmemo.Validation
import com.telvofen.time.core.translations.TranslationService
import com.telvofen.time.core.translations.Translations
import com.telvofen.time.core.utils.DeviceUtils
import com.telvofen.time.loader.CapturedTimeTreeLoader
import com.telvofen.time.mvp.contract.EntryDetailsContract
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh
import uk.co.senab.actionbarpulltorefresh.library.HeaderTransformer
import uk.co.senab.actionbarpulltorefresh.library.Options
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout

/**
 * Entry details screen. A pull shows the entry status in a snackbar, and smart memo chips offer
 * duration, client and matter matches that open reveal popups for picking another value.
 */
@SuppressLint("ResourceAsColor")
class EntryDetailsFragment : EntryFormFragment(), TitledFragment, LoaderManager.LoaderCallbacks<CapturedTimeTreeLoader.CapturedTimeData>, EntryDetailsContract.View {
    private var mPullToRefreshLayout: PullToRefreshLayout? = null
    private var snackBar: SnackBar? = null
    private var clientList: ListView? = null
    private var mattersList: ListView? = null
    private var smartMemoEnabled = false
    private lateinit var presenter: EntryDetailsContract.Presenter
    private var mattersListSizeAlreadySet = false
    private var clientsListSizeAlreadySet = false
    private var mattersListContainer: View? = null
    private var clientListContainer: View? = null
    private var coverLayout: FrameLayout? = null
    private var durationMatchChip: Chip? = null
    private var clientMatchChip: Chip? = null
    private var matterMatchChip: Chip? = null
    private lateinit var memoText: EditText
    private var clientsForMatters: Map<Validation, Validation>? = null
    private var areMattersFoundPrimarily = false

    private fun initPullToRefresh() {
        val wizard = ActionBarPullToRefresh.from(activity)
        wizard.allChildrenArePullable()
        wizard.options(buildPullToRefreshOptions())
        wizard.listener { }
        wizard.setup(mPullToRefreshLayout)
    }

    private fun buildPullToRefreshOptions(): Options {
        val transformer: HeaderTransformer = object : HeaderTransformer() {
            override fun onViewCreated(activity: Activity, headerView: View) {
                // The snackbar is made once and reused on later header creations.
                if (snackBar == null) {
                    snackBar = SnackBar(this@EntryDetailsFragment.activity)
                }
            }

            override fun showHeaderView(): Boolean {
                // A pull while the snackbar is already showing does not show it again. Returning
                // true either way reports the header as handled.
                if (snackBar?.containerView?.visibility == View.VISIBLE) {
                    return true
                }
                snackBar?.show(entryStatus?.toString())
                return true
            }

            override fun hideHeaderView(): Boolean {
                return true
            }
        }
        val optionsBuilder = Options.create()
        optionsBuilder.scrollDistance(2.0f)
        optionsBuilder.headerLayout(com.telvofen.time.ui.R.layout.view_crouton_notification)
        optionsBuilder.headerTransformer(transformer)
        val options = optionsBuilder.build()
        return options
    }

    /**
     * Sets the smart memo flag and wires the chip and popup listeners. It expects the chips, lists
     * and cover layout to be bound already, since null views are skipped without error.
     */
    private fun initSmartMemo() {
        smartMemoEnabled = true
        presenter.initSmartMemo()
        val handleChipCloseIconClickListener = View.OnClickListener { view ->
            handleChipCloseIconClick(view)
        }
        durationMatchChip?.setOnCloseIconClickListener(handleChipCloseIconClickListener) // Close icon click listener
        clientMatchChip?.setOnCloseIconClickListener(handleChipCloseIconClickListener) // Close icon click listener
        matterMatchChip?.setOnCloseIconClickListener(handleChipCloseIconClickListener) // Close icon click listener
        clientMatchChip?.getViewTreeObserver()?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                setClientsListPopupMargins()
            }
        })
        clientMatchChip?.setOnClickListener(View.OnClickListener { animateClientsListReveal() })
        clientList?.setOnItemClickListener(AdapterView.OnItemClickListener { parent, view, position, id -> handleClientsListItemClick(parent, position) })
        coverLayout?.setOnClickListener(View.OnClickListener { hideClientsAndMattersPopups() })
        matterMatchChip?.getViewTreeObserver()?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                setMattersListPopupMargins()
            }
        })
        matterMatchChip?.setOnClickListener(View.OnClickListener { animateMattersListReveal() })
        mattersList?.setOnItemClickListener(AdapterView.OnItemClickListener { parent, view, position, id -> handleMattersListItemClick(parent, position) })
    }

    private fun handleChipCloseIconClick(view: View) {
        view.visibility = View.GONE
        val types: Array<Match.Type>
        when (view.id) {
            com.telvofen.time.ui.R.id.client_match -> {
                // Closing the client chip also removes matter matches, because a matter is chosen
                // within a client.
                types = arrayOf(Match.Type.Client, Match.Type.Matter)
                // Closing the matter chip runs the matter branch of this same method, so the
                // matter chip is hidden as well.
                matterMatchChip?.performCloseIconClick()
            }
            com.telvofen.time.ui.R.id.matter_match -> {
                types = arrayOf(Match.Type.Matter)
                // When matters were found first, the client was filled in from the chosen matter,
                // so it is cleared together with the matter.
                if (areMattersFoundPrimarily) {
                    presenter.setSelectedSmartMemoClient(null)
                    applyInterfaceMemoChangesForClientChip("", View.GONE)
                }
            }
            com.telvofen.time.ui.R.id.duration_match -> types = arrayOf(Match.Type.Duration)
            else -> types = arrayOf<Match.Type>()
        }
        // Keeps every match whose type is not listed, so closing a chip drops only the matches
        // that chip stood for; an unknown view id removes nothing.
        presenter.setMatches(removeMatch(presenter.getMatches(), types))
        updateFields()
    }

    private fun handleMattersListItemClick(parent: AdapterView<*>, position: Int) {
        val selectedItem = parent.adapter.getItem(position) as Validation?
        if (null != selectedItem) {
            presenter.setSelectedSmartMemoMatter(selectedItem)
            (parent.adapter as MatchedValidationAdapter).currentPosition = (position)
            matterMatchChip?.setText(TranslationService.getTranslation(Translations.ENTRY_MATTER_CAPTION) + ": " + selectedItem.name)
            if (areMattersFoundPrimarily) {
                // When matters were found first, the client comes from this map, keyed by the
                // chosen matter.
                val client = clientsForMatters!![selectedItem]
                presenter.setSelectedSmartMemoClient(client)
                applyInterfaceMemoChangesForClientChip(presenter.getSelectedSmartMemoClient()?.getName() ?: "", 0)
            }
            updateFields()
            hideClientsAndMattersPopups()
            DeviceUtils.getInstance().hideKeyboard(activity, memoText.windowToken)
        }
    }

    private fun animateMattersListReveal() {
        // Cleared so the next layout pass measures the popup again against where the chip is now.
        mattersListSizeAlreadySet = false
        DeviceUtils.getInstance().hideKeyboard(activity, memoText.windowToken)
        // Shows the cover so a tap outside the list can close the popups.
        coverLayout?.visibility = View.VISIBLE
        // The reveal circle grows from the chip's centre, with a start radius equal to the chip
        // height, to a radius of 500.
        val cx = matterMatchChip!!.width / 2
        val cy = matterMatchChip!!.height / 2
        // get the start radius for the clipping circle
        val radius = matterMatchChip!!.height.toFloat()
        // create the animator for this view
        val reveal = ViewAnimationUtils.createCircularReveal(mattersListContainer, cx, cy, radius, 500f)
        reveal.addListener(object : AnimatorListenerAdapter() {
            // The container becomes visible only when the animation starts, after the 100 ms
            // delay, so it does not appear before the circle begins.
            override fun onAnimationStart(animation: Animator) {
                // make the view visible
                if (mattersListContainer != null) {
                    mattersListContainer!!.visibility = View.VISIBLE
                }
            }
        })
        reveal.startDelay = 100
        reveal.start()
    }

    /**
     * The global layout listener runs on every layout pass. This flag makes the margins apply once
     * per reveal, because changing layout params causes another layout pass.
     */
    private fun setMattersListPopupMargins() {
        if (!mattersListSizeAlreadySet) {
            val holder = mattersListContainer!!.layoutParams as FrameLayout.LayoutParams
            // Places the popup just below the chip, with 24 on each side. Its width is the cover
            // width minus those two 24 margins, so a 1080 wide cover gives a 1032 wide list.
            holder.setMargins(24, getRelativeTop(matterMatchChip!!) + matterMatchChip!!.height, 24, 0)
            holder.width = coverLayout!!.measuredWidth - 48
            mattersListContainer?.layoutParams = holder
            mattersListSizeAlreadySet = true
        }
    }

    private fun handleClientsListItemClick(parent: AdapterView<*>, position: Int) {
        presenter.setSelectedSmartMemoClient(parent.adapter.getItem(position) as Validation?)
        (parent.adapter as MatchedValidationAdapter).currentPosition = (position)
        clientMatchChip?.setText(TranslationService.getTranslation(Translations.ENTRY_CLIENT_CAPTION) + ": " + presenter.getSelectedSmartMemoClient()!!.getName())
        // A new client changes which matters apply, so they are recomputed before the fields are
        // refreshed.
        presenter.applyMatters()
        updateFields()
        hideClientsAndMattersPopups()
        DeviceUtils.getInstance().hideKeyboard(activity, memoText.windowToken)
    }

    private fun animateClientsListReveal() {
        // Cleared so the next layout pass measures the popup again against where the chip is now.
        clientsListSizeAlreadySet = false
        DeviceUtils.getInstance().hideKeyboard(activity, memoText.windowToken)
        coverLayout?.visibility = View.VISIBLE
        // get the center for the clipping circle
        val cx = clientMatchChip!!.width / 2
        val cy = clientMatchChip!!.height / 2
        // get the start radius for the clipping circle
        val radius = clientMatchChip!!.height.toFloat()
        // create the animator for this view
        val reveal = ViewAnimationUtils.createCircularReveal(clientListContainer, cx, cy, radius, 500f)
        reveal.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                // make the view visible
                clientListContainer!!.visibility = View.VISIBLE
            }
        })
        reveal.startDelay = 100
        reveal.start()
    }

    /**
     * The layout listener fires repeatedly, so the flag stops the margins from being set on every
     * pass.
     */
    private fun setClientsListPopupMargins() {
        if (!clientsListSizeAlreadySet) {
            val holder = clientListContainer!!.layoutParams as FrameLayout.LayoutParams
            // Places the popup below the client chip, 24 in from each side. Its width takes away
            // both margins from the cover width.
            holder.setMargins(24, getRelativeTop(clientMatchChip!!) + clientMatchChip!!.height, 24, 0)
            holder.width = coverLayout!!.measuredWidth - 48
            clientListContainer!!.layoutParams = holder
            clientsListSizeAlreadySet = true
        }
    }

    /**
     * Returns a new list in the original order, and the input list is never changed. If types is
     * empty, the result is a full copy.
     */
    private fun removeMatch(original: List<Match>, types: Array<Match.Type>): List<Match> {
        val toRemove = listOf(*types)
        val toReturn: MutableList<Match> = ArrayList()
        for (i in original.indices) {
            if (!toRemove.contains(original[i].getType())) {
                toReturn.add(original[i])
            }
        }
        return toReturn
    }
}
