// Stand-in for the Facebook SDK's CallbackManager (not served): a plain holder, nothing is ever signed in.
package com.facebook;

public interface CallbackManager {

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
            };
        }
    }
}
