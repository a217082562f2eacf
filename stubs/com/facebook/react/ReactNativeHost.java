// Stand-in for React Native's ReactNativeHost: it only lists the packages whose native modules the
// React host (here the example or a test) creates.
package com.facebook.react;

import java.util.List;

public abstract class ReactNativeHost {

    public abstract List<ReactPackage> getPackages();
}
