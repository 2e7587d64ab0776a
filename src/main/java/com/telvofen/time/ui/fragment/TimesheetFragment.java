/*
 * Hosts the timesheet's month, week and day tabs. It places its own tab bar in the activity's tab
 * strip, swaps the chosen tab's fragment into timesheet_content through the child fragment
 * manager, and stores the chosen tab in the preferences. The static start date is the state the
 * three tab fragments share: the day tab reads it when its view is built and writes it back on
 * every change. A SelectedDateEvent sets that date and switches to the day tab.
 */
package com.telvofen.time.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telvofen.time.R;
import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;
import com.telvofen.time.core.utils.PreferencesManager;
import com.telvofen.time.ui.event.SelectedDateEvent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.LocalDate;

/**
 * The timesheet screen: month, week and day tabs over one shared date. The tabs are put into the
 * activity's tab strip; the chosen tab is kept in the preferences. A tap on a day in the month or
 * week opens that day.
 */
public class TimesheetFragment extends BaseFragment implements View.OnClickListener {

    /** Arguments (DashboardFragment): the tab to open and the date it starts at. */
    public static final String ARG_SELECTED_TAB = "selected_tab";
    public static final String ARG_START_DATE = "timesheetStartDate";

    /**
     * These are indexes into tabs, so the order month, week, day must match the array built in
     * onCreateView.
     */
    public static final int TAB_MONTH = 0;
    public static final int TAB_WEEK = 1;
    public static final int TAB_DAY = 2;

    /**
     * The date the tabs show, shared by them: each tab shows the month, week or day that holds it.
     */
    private static LocalDate startDate = LocalDate.now();

    private PreferencesManager preferencesManager;
    private int selectedTab;
    private LinearLayout tabsLayout;
    private View tabsView;
    private TextView[] tabs;

    public static LocalDate getStartDate() {
        return startDate;
    }

    public static void setStartDate(LocalDate date) {
        startDate = date;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferencesManager = new PreferencesManager(getActivity());
        selectedTab = preferencesManager.getSelectedTab();
        Bundle args = getArguments();
        // Arguments count only on first creation. After recreation the stored tab and the static
        // date stay, so a rotation does not jump back to the tab the caller asked for.
        if (savedInstanceState == null && args != null) {
            selectedTab = args.getInt(ARG_SELECTED_TAB, selectedTab);
            LocalDate date = (LocalDate) args.getSerializable(ARG_START_DATE);
            // A missing date keeps the current shared date.
            if (date != null) {
                startDate = date;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.mainscreen_timesheet, container, false);
        // The tab strip belongs to the activity, so it is cleared of whatever another screen put
        // there before this tab bar is added.
        tabsLayout = requireActivity().findViewById(R.id.tabs_layout);
        tabsLayout.removeAllViews();
        tabsView = inflater.inflate(R.layout.mainscreen_timesheet_tabs, tabsLayout, false);
        tabsLayout.addView(tabsView);
        tabs = new TextView[]{tabsView.findViewById(R.id.tab_month), tabsView.findViewById(R.id.tab_week),
                tabsView.findViewById(R.id.tab_day)};
        tabs[TAB_MONTH].setText(TranslationService.getTranslation(Translations.FILTER_BY_MONTH_CAPTION));
        tabs[TAB_WEEK].setText(TranslationService.getTranslation(Translations.FILTER_BY_WEEK_CAPTION));
        tabs[TAB_DAY].setText(TranslationService.getTranslation(Translations.FILTER_BY_DAY_CAPTION));
        for (TextView tab : tabs) {
            tab.setOnClickListener(this);
        }
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A recreated fragment gets its tab back from the child fragment manager.
        if (getChildFragmentManager().findFragmentById(R.id.timesheet_content) == null) {
            // On first creation, shows the stored or requested tab.
            selectTab(selectedTab);
        } else {
            // After recreation the child fragment manager restores the tab's fragment, so only the
            // highlight is redone. It uses the tab that selectTab last stored.
            setTabSelected(preferencesManager.getSelectedTab());
        }
    }

    @Override
    public void onDestroyView() {
        // Removes the tab bar from the activity's strip so it does not outlive this view.
        tabsLayout.removeView(tabsView);
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < tabs.length; i++) {
            // A tap on the tab already shown does nothing.
            if (tabs[i] == v && i != selectedTab) {
                selectTab(i);
            }
        }
    }

    private void selectTab(int tab) {
        selectedTab = tab;
        preferencesManager.putSelectedTab(tab);
        setTabSelected(tab);
        Fragment fragment;
        // Any index other than month or week opens the day tab.
        if (tab == TAB_MONTH) {
            fragment = new TimesheetCalendarFragment();
        } else if (tab == TAB_WEEK) {
            fragment = new TimesheetWeekFragment();
        } else {
            fragment = new TimesheetEntryListFragment();
        }
        // commitAllowingStateLoss lets the switch happen after the state is saved, for example
        // when an event arrives late. Such a switch can be lost on recreation.
        getChildFragmentManager().beginTransaction().replace(R.id.timesheet_content, fragment).commitAllowingStateLoss();
    }

    private void setTabSelected(int tab) {
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setSelected(i == tab);
            tabs[i].setTextColor(i == tab ? Color.WHITE : getResources().getColor(R.color.tab_not_selected_color));
        }
    }

    /**
     * A day tapped in the month or the week opens in the day tab.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void on(SelectedDateEvent event) {
        // A non-null view means the tabs exist for selectTab. The date is set first because the
        // new day fragment reads it in onCreateView.
        if (event.getCode() == SelectedDateEvent.CELL_CLICKED_DATE && getView() != null) {
            startDate = event.getDate();
            selectTab(TAB_DAY);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.mainscreen_timesheet, menu);
        menu.findItem(R.id.action_today).setTitle(TranslationService.getTranslation(Translations.MENU_TODAY));
        menu.findItem(R.id.action_filter).setTitle(TranslationService.getTranslation(Translations.MENU_FILTER));
        menu.findItem(R.id.action_releaseall).setTitle(TranslationService.getTranslation(Translations.MENU_RELEASE_ALL));
        menu.findItem(R.id.action_transfer).setTitle(TranslationService.getTranslation(Translations.TRANSFER_ENTRIES));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public String getTitle() {
        return TranslationService.getTranslation(Translations.MENU_TIMESHEET);
    }

    @Override
    protected boolean useEventBus() {
        return true;
    }

    /**
     * The timesheet fills the activity's tab strip itself.
     */
    @Override
    public boolean navigationModeStandard() {
        return false;
    }
}
