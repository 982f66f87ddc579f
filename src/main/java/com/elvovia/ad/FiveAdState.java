package com.elvovia.ad;

/**
 * Life cycle of one ad: NOT_LOADED, LOADING, LOADED, SHOWING, then CLOSED, or ERROR on a failure.
 */
enum FiveAdState {
    NOT_LOADED,
    LOADING,
    LOADED,
    SHOWING,
    CLOSED,
    ERROR
}
