package com.elvovia.ad;

import android.content.Context;

import org.json.JSONException;

/**
 * The library's start: the host calls initialize once and hands the components to its ads.
 */
final class AdSdk {
    static AdComponents initialize(Context context, FiveAdConfig config) {
        Context appContext = context.getApplicationContext();
        AppInfo appInfo = AppInfo.init(appContext);
        AdComponents components = new AdComponents(appContext, config, appInfo);
        appContext.registerReceiver(components.connectivityReceiver, components.connectivityFilter);
        components.storage.createStorageDir();
        components.storage.clearAll();
        AdResult<String> mediaConfig = components.storage.loadSlotConfig();
        if (mediaConfig.success && !mediaConfig.value.isEmpty()) {
            try {
                components.mediaConfigRef.set(new MediaConfig(mediaConfig.value));
            } catch (JSONException e) {
                // a damaged copy is replaced by the next fetch.
            }
        }
        AdResult<String> metaData = components.storage.loadMetaData();
        if (metaData.success) {
            components.metaData.load(metaData.value);
        }
        AdEvents.setState(AdEventsState.READY);
        components.adManager.retry();
        return components;
    }
}
