/*
 * Contract for a pluggable service that ServiceFactory creates by reflection and then drives
 * through onCreate, onUpgrade when its stored version differs, an optional onStart, onBind and
 * onDestroy. A service may also publish a ShareObject for other services.
 */
package com.dalvato.service;

import java.util.Map;

public interface IServiceComponent extends IDatabaseProviderComponent {

    /**
     * Version par defaut du service.
     */
    public static final int DEFAULT_SERVICE_VERSION = 5000;

    public void onCreate(IServiceManager serviceManager, ServiceParserConfig.TServiceParameters parameters,
            Map shareObjectsMap);

    public void onDestroy();

    public Object onBind(Object intent);

    public void onStart(Object intent);

    public boolean isStarted();

    public ShareObject getShareObject();

    public int getServiceVersion();

    public void onUpgrade(int oldVersion, int newVersion);
}
