/*
 * Statuses stored by Settings and reported by install-key checks.
 */
package com.norrolin.bcview;

enum State {
    Unknown,
    Enabled,
    Disabled,
    Expired,
    Kill,
    Invalid,
    ServerError,
    ConnectionError,
    CommunicationError,
    NoInternet
}
