package com.elvovia.ad;

final class AdController2 implements AdPresenter {
    final AdLoader adLoader;
    final AdContentLoader adContentLoader;
    final ResourceStore resourceStore;

    AdController2(AdLoader adLoader, AdContentLoader adContentLoader, ResourceStore resourceStore) {
        this.adLoader = adLoader;
        this.adContentLoader = adContentLoader;
        this.resourceStore = resourceStore;
    }
}
