/*
 * Keeps only the time-mobile and time-cloud-mobile applications from the incoming list, adjusts
 * their environments and passes a domain holding them to the next step. Names are compared without
 * regard to case. When nothing remains it emits a CantFindProductsError; otherwise one success
 * bundle carries the domain plus the email, SSO flag and cached environment taken from the input.
 */
package com.telvofen.time.login;

import com.telvofen.common.login.Entities.Application;
import com.telvofen.common.login.Entities.Environment;
import com.telvofen.common.login.Entities.TelvofenDomain;
import com.telvofen.common.login.ErrorNotifications.CantFindProductsError;
import com.telvofen.common.login.ResultBundle.IBundleBuilder;
import com.telvofen.common.login.ResultBundle.IBundleResultCallback;
import com.telvofen.common.login.ResultBundle.IResultBundle;
import com.telvofen.common.login.Steps.IWorkflowStep;
import com.telvofen.time.activity.LoginActivity;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.core.utils.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Class TimeEnvironmentsPreparationStep is used to filter out idd applications that are not supported and add server
 * url suffix to time-cloud-mobile environments.
 */
public class TimeEnvironmentsPreparationStep implements IWorkflowStep {
	private static final Logger LOG = Logger.getLogger(LoginActivity.class.getSimpleName(),
			TelvoFenLoggerFactory.getInstance());
	private List<IBundleResultCallback> resultCallbacks = new ArrayList<>();
	private final IBundleBuilder bundleBuilder;


	public TimeEnvironmentsPreparationStep(IBundleBuilder bundleBuilder) {
		this.bundleBuilder = bundleBuilder;
	}


	@Override
	public void execute(IResultBundle bundle) {
		Application[] incomeApplications = (Application[]) bundle.get("value");
		String email = bundle.getString("user-email");
		boolean isStartFromSso = bundle.getBoolean("back-from-sso-screen");
		String cachedEnvironment = bundle.getString("cached-environment");

		ArrayList<Application> applications = new ArrayList<>();

		for (Application a : incomeApplications) {
			boolean isTimeApp = TextUtils.isEqualCaseInsensitive("time-mobile", a.name);
			boolean isTimeCloudApp = TextUtils.isEqualCaseInsensitive("time-cloud-mobile", a.name);
			// Environments are changed in place, including those of applications dropped below, so
			// the objects in the incoming array see the new URL and application name.
			for (Environment e : a.environments) {
				if (isTimeCloudApp) {
					// The suffix is appended with no separator, so a server_url ending in "/" gets
					// "v8/api/mobile" right after the slash, while one without a trailing slash
					// has the suffix joined directly onto its last segment.
					e.server_url = e.server_url.concat("v8/api/mobile");
				}
				e.applicationName = a.name;
			}

			if (isTimeApp || isTimeCloudApp) {
				applications.add(a);
			}
		}

		TelvofenDomain domain = new TelvofenDomain();
		domain.applications = applications.toArray(new Application[0]);
		// An empty incoming array, or one with no matching names, ends up here.
		if (domain.applications.length == 0) {
			LOG.error("Idd library. There are no available applications.");
			new CantFindProductsError(bundleBuilder).emit(resultCallbacks);
		} else
			bundleBuilder
					.withSuccess()
					.withAction("next")
					.with("domain", domain)
					.with("user-email", email)
					.with("back-from-sso-screen", isStartFromSso)
					.with("cached-environment", cachedEnvironment)
					.emit(resultCallbacks);
	}

	@Override
	public void addResultCallback(IBundleResultCallback callback) {
		this.resultCallbacks.add(callback);
	}
}
