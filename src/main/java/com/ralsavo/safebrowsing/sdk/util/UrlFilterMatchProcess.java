package com.ralsavo.safebrowsing.sdk.util;

import com.ralsavo.safebrowsing.sdk.service.UrlFilterContentObserver;

/**
 * UrlFilterMatchProcess offers developers to customize what they want to do with the Safe Web checking result in runtime
 */
public interface UrlFilterMatchProcess {

    /**
     * Called with the result of safe web checking.
     *
     * @param contentObserverType   Return extra parameter contentObserverType in order to identify which content observer is pointed to this callback
     * @param url                   The checking URL
     * @param groudIDs              Integer[] groudIDs, the group IDs found for the URL
     */
    public void matchProcess(UrlFilterContentObserver.ContentObserverType contentObserverType, String url, Integer[] groudIDs);
}
