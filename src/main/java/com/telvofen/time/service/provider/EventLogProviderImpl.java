/*
 * Forwards each log call, with its type, optional category, message and throwable unchanged, to
 * the event log service that ServiceManager returns at the time of the call.
 */
package com.telvofen.time.service.provider;

import com.telvofen.time.core.model.entity.EventLog;
import com.telvofen.time.core.provider.EventLogProvider;
import com.telvofen.time.service.ServiceManager;

public class EventLogProviderImpl implements EventLogProvider
{
	@Override
	public void log( EventLog.LogType _type, String _message, Throwable _t )
	{
		ServiceManager.getEventLogService().log( _type, _message, _t );
	}

	@Override
	public void log( EventLog.LogType _type, String _category, String _message, Throwable _t )
	{
		ServiceManager.getEventLogService().log( _type, _category, _message, _t );
	}
}
