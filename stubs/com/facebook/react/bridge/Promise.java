// Stand-in for React Native's Promise: settles the JavaScript promise of a native call.
package com.facebook.react.bridge;

public interface Promise {

    void resolve(Object value);

    void reject(String message);

    void reject(String code, String message);
}
