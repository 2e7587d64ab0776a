/*
 * Assembles the header applier tree for one API method. Raw methods get an empty composite. All
 * other methods get default, content-type and sync headers, plus two grouped headers for device
 * details and app details built from MultiPartHeaderApplier children. A client-id applier is added
 * only for OAuth registration, and authentication headers are added unless the method is in a
 * fixed exclusion list. Server capabilities, access token and registration id are read when the
 * tree is built, so a tree reflects the state at that moment.
 */
package com.telvofen.time.web.headers;

import com.telvofen.time.core.TelvofenTimeCoreApp;
import com.telvofen.time.core.model.ServerCapabilitiesData;
import com.telvofen.time.core.provider.LoginTypeProvider;
import com.telvofen.time.core.provider.ServerCapabilitiesProvider;
import com.telvofen.time.core.utils.ApplicationInfo;
import com.telvofen.time.core.utils.IDeviceInfo;
import com.telvofen.time.core.utils.PreferencesManager;
import com.telvofen.time.web.Methods;
import com.telvofen.time.web.NetworkRequest;

import java.util.Arrays;
import java.util.Collection;

public class CompositeHeaderApplierBuilder {

    /**
     * Methods that never get an AuthenticationHeaderApplier; REGISTER is listed, so registration
     * carries no auth headers even when RegisterHeaderApplier is added.
     */
    private Collection<Methods> methodsWhereAuthHeaderDontApply = Arrays.asList(Methods.REGISTER, Methods.FORGOT_CREDENTIALS, Methods.SERVER_AVAILABILITY, Methods.SERVER_CAPABILITIES);

    private final PreferencesManager preferencesManager;
    private final ServerCapabilitiesProvider serverCapabilitiesProvider;
    private final IDeviceInfo deviceInfo;

    public CompositeHeaderApplierBuilder(final PreferencesManager prefsManager, final ServerCapabilitiesProvider serverProvider, IDeviceInfo deviceInfo) {
        this.preferencesManager = prefsManager;
        this.serverCapabilitiesProvider = serverProvider;
        this.deviceInfo = deviceInfo;
    }

    public IHeaderApplier buildHeadersApplier(final Methods method) {
        final BaseCompositeHeaderApplier compositeApplier = new CompositeHeaderApplier();
        // Raw requests return before any capabilities or preferences are read, so they carry no
        // headers from this builder.
        if (method == Methods.RAW_GET || method == Methods.RAW_POST) {
            return compositeApplier;
        }
        final ServerCapabilitiesData capabilitiesData = serverCapabilitiesProvider.getServerCapabilitiesData();
        final ApplicationInfo applicationInfo = ApplicationInfo.getInstance();
        final LoginTypeProvider loginTypeProvider = new LoginTypeProvider(preferencesManager, serverCapabilitiesProvider);
        // Device details go out as one combined DEVICE_DETAILS header rather than as separate
        // headers.
        BaseCompositeHeaderApplier deviceDetailsHeaderApplier = new MultiPartHeaderApplier(NetworkRequest.KnownHeaders.DEVICE_DETAILS);
        deviceDetailsHeaderApplier.addAppliers(Arrays.asList(new OsNameHeaderApplier(), new OsVersionHeaderApplier(), new LanguageHeaderApplier(), new TimeZoneHeaderApplier(),
                new DeviceModelHeaderApplier()));

        BaseCompositeHeaderApplier appDetailsHeaderApplier = new MultiPartHeaderApplier(NetworkRequest.KnownHeaders.APP_DETAILS);
        appDetailsHeaderApplier.addAppliers(
                Arrays.asList(new AppNameHeaderApplier(),
                        new AppVersionHeaderApplier(preferencesManager.getAppVersion(TelvofenTimeCoreApp.instance().getApplicationContext()))));

        // The app version is read from preferences again here for the flat prefixed header, apart
        // from the one inside the app-details group.
        compositeApplier.addAppliers(Arrays.asList(
                new DefaultHeaderApplier(capabilitiesData, preferencesManager.getAppVersion(TelvofenTimeCoreApp.instance().getApplicationContext()), preferencesManager.getDatabaseAlias()),
                new ContentTypeHeaderApplier(capabilitiesData),
                new SyncHeaderApplier(capabilitiesData, applicationInfo),
                deviceDetailsHeaderApplier,
                appDetailsHeaderApplier));


        // Example: with OAuth enabled and method REGISTER, the result holds the five base appliers
        // plus RegisterHeaderApplier and no authentication applier.
        if (capabilitiesData.isOAuthAuthentication() && method == Methods.REGISTER) {
            compositeApplier.addApplier(new RegisterHeaderApplier(this.deviceInfo));
        }

        if (!methodsWhereAuthHeaderDontApply.contains(method)) {
            compositeApplier.addApplier(new AuthenticationHeaderApplier(this.deviceInfo, loginTypeProvider, preferencesManager.getAccessToken(), preferencesManager.getRegistrationId(), capabilitiesData));
        }

        return compositeApplier;
    }

}
