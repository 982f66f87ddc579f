/*
 * An AdPresenter whose constructor keeps none of its arguments.
 */
package com.elvovia.ad;

final class AdController2 implements AdPresenter {
    AdController2(AdLoader adLoader, AdContentLoader adContentLoader, ResourceStore resourceStore) {
    }
}
