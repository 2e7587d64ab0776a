/*
 * Contract for a date-picking view: callers set the initial date and the past and future day
 * limits, and register listeners for the Next and Cancel actions, each called with the selected
 * date.
 */
package com.telvofen.time.workflows.duplicate;

import com.telvofen.common.login.Fragment.IView;
import com.telvofen.time.core.settings.IDaysLimitProvider;

import org.joda.time.LocalDate;

interface IDateSelectionView extends IView {
	enum Action {
		Next, Cancel
	}

	interface ActionListener {
		void triggered(LocalDate selectedDate);
	}

    void setSelectedDate(LocalDate selectedDate);

	void setListener(Action action, ActionListener listener);

    void setPastDaysLimitProvider(IDaysLimitProvider pastDaysLimitProvider);

    void setFutureDaysLimitProvider(IDaysLimitProvider futureDaysLimitProvider);
}
