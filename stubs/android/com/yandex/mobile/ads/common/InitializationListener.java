// Stand-in for the Yandex Mobile Ads SDK (ad service), with only the members this app calls.
package com.yandex.mobile.ads.common;

public interface InitializationListener {

    void onInitializationCompleted();
}
