/*
 * Builds the ad SDK's shared object graph once per context and configuration and exposes every
 * component as a public final field. The constructor creates the shared state first (the media and
 * user config references, the network-error flag, the mutable metadata, the random source, storage
 * helpers and three worker queues), then passes those same instances into the storage, fetch,
 * download, presentation and session components, so they all read and write one set of state. The
 * connectivity receiver ties network recovery back into the session: when a connection returns it
 * resumes the queues and retries after a recorded network error.
 */
package com.elvovia.ad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

class AdComponents {
    private static final String TAG = "com.elvovia.ad.am";

    // NetworkErrorが発生しているか.
    public final AtomicReference<FiveAdListener.ErrorCode> networkError;
    /**
     * The same reference objects are handed to the fetcher, the session and the content manager,
     * so a config set through one is seen by the others.
     */
    public final AtomicReference<MediaConfig> mediaConfigRef;
    public final AtomicReference<AdRequest> userConfigRef;
    public final MutableMetaData metaData;
    public final KeyValueStore preferences;
    public final AdCache cache;
    public final NetworkChecker networkChecker;
    public final ResourceStore resourceStore;
    public final TaskQueue workerA;
    public final TaskQueue workerB;
    public final TaskQueue workerC;
    public final Context context;
    public final FiveAdConfig config;
    public final AdShowCondition showCondition;
    public final AdRepository storage;
    public final AdContentLoader adFetcher;
    public final AdLoader adSaver;
    public final AdRequestBuilder adDownloader;
    public final AdResponseParser jsonParser;
    public final AdPresenter adPresenter;
    public final AppInfo appInfo;
    public final AdManager adManager;
    public final ContentManager contentManager;
    public final Random random;
    public boolean reloading = false;

    AdComponents(Context context, FiveAdConfig config, AppInfo appInfo) {
        this.context = context;
        this.config = config;
        this.appInfo = appInfo;
        this.networkError = new AtomicReference<>(null);
        this.random = new Random();
        this.mediaConfigRef = new AtomicReference<>(null);
        this.userConfigRef = new AtomicReference<>(null);
        this.metaData = new MetaDataStore();
        this.preferences = new PreferenceStore(context);
        this.networkChecker = new NetworkConnectivity(context);
        this.resourceStore = new AssetStore(context);
        this.workerA = new WorkerQueue(1);
        this.workerB = new WorkerQueue(3);
        this.workerC = new WorkerQueue(1);

        // The order matters: each component receives fields assigned on earlier lines, and a final
        // field used before its assignment would be passed as null.
        this.showCondition = new DefaultAdShowCondition(context, config, random, metaData);
        this.jsonParser = new JsonParserFactory();
        this.storage = new FileAdStorage(context, jsonParser);
        this.adDownloader = new AdDownloader(context, config, networkChecker,
                preferences);
        this.adFetcher = new AdFetcher(storage, showCondition, workerA, mediaConfigRef, userConfigRef,
                metaData, random);
        this.cache = new AdCache();
        this.adSaver = new CachingAdLoader(storage, resourceStore, cache);
        this.adPresenter = new AdController2(adSaver, adFetcher, resourceStore);
        this.adManager = new AdSession(adDownloader, jsonParser, storage, adFetcher, showCondition,
                mediaConfigRef, userConfigRef, metaData, resourceStore, adSaver, workerA, workerB,
                workerC, networkError);
        this.contentManager = new ContentManager(mediaConfigRef, context, adFetcher, adManager,
                adDownloader, resourceStore);
    }

    /**
     * Field initializers run before the constructor body, but the receiver below reads
     * networkChecker, the queues and adManager only when onReceive runs, by which time they are
     * assigned.
     */
    public final IntentFilter connectivityFilter = new IntentFilter(
            "android.net.conn.CONNECTIVITY_CHANGE");

    public final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(final Context context, Intent intent) {
            // Nothing happens on a disconnect; the queues are only ever resumed here, never
            // paused.
            boolean hasConnection = networkChecker.isConnected(context);
            if (hasConnection) {
                workerA.resume();
                workerB.resume();
                workerC.resume();
                if (networkError.get() == FiveAdListener.ErrorCode.NETWORK_ERROR) {//前回ネットワークエラーが起きている場合
                    networkError.set(null);//ネットワークエラーフラグをクリア
                    // The flag is cleared before retry so that a retry that fails again can record
                    // a fresh NETWORK_ERROR and be retried on the next connectivity change.
                    adManager.retry();
                }
            }
        }
    };
}
