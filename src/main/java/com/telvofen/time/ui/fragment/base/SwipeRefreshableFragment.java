/*
 * Base fragment that creates its PreferencesManager and ServerCapabilitiesProvider in onCreate and
 * reports failed pull-to-refresh syncs. Subclasses attach a SwipeToRefreshFragmentListener, which
 * sets swipeTriggered before calling their refresh method. When a SynchronizationCompleteEvent
 * arrives on the main thread, a failed sync started by a swipe shows a centered toast with the
 * error and the last sync time. The flag is cleared after every such event.
 */
package com.telvofen.time.ui.fragment.base;

import android.os.Bundle;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AlignmentSpan;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telvofen.time.core.exception.NoConnectionException;
import com.telvofen.time.core.provider.ServerCapabilitiesDataProvider;
import com.telvofen.time.core.provider.ServerCapabilitiesProvider;
import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;
import com.telvofen.time.core.utils.DateUtils;
import com.telvofen.time.core.utils.PreferencesManager;
import com.telvofen.time.ui.event.synchronization.SynchronizationCompleteEvent;
import com.telvofen.time.ui.fragment.BaseFragment;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragment which can refresh its content view via swiping from top and display result of refreshing
 */
public class SwipeRefreshableFragment extends BaseFragment {

    /**
     * Both fields are created in onCreate, so they are null before it runs.
     */
    protected PreferencesManager preferencesManager;
    protected ServerCapabilitiesProvider serverCapabilitiesProvider;
    protected boolean swipeTriggered; // is used to check whether we use pull-to-refresh to sync

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferencesManager = new PreferencesManager(getActivity());
        serverCapabilitiesProvider = new ServerCapabilitiesDataProvider(preferencesManager);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void on(SynchronizationCompleteEvent event) {
        if (swipeTriggered && !event.succeed()) {
            // A NoConnectionException selects the network error text; any other failure, including
            // a null exception, selects the server sync error, and the last sync time follows on a
            // second line.
            String msg = TranslationService.getTranslation(event.getException() instanceof NoConnectionException ? Translations.NETWORK_ERROR
                    : Translations.SERVER_SYNC_ERROR) + "\n" + DateUtils.getLastSyncTimeMessage(preferencesManager.getLastSyncDate());
            Spannable centeredText = new SpannableString(msg);
            centeredText.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, msg.length() - 1,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            Toast.makeText(getActivity(), centeredText, Toast.LENGTH_SHORT).show();
        }
        // Cleared on every completion, success or not, so a later sync not started by a swipe
        // shows no toast.
        swipeTriggered = false;
    }

    /**
     * Non-static inner class, so it must be created from a fragment instance and it writes that
     * fragment's swipeTriggered.
     */
    public abstract class SwipeToRefreshFragmentListener implements SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
            swipeTriggered = true;
            refresh();
        }

        public abstract void refresh();
    }
}
