/*
 * An interface with no methods; AdController2 implements it.
 */
package com.elvovia.ad;

interface AdPresenter {
}
