// Stand-in for React Native's ReactApplicationContext. React Native hands calls on a JavaScript
// module to the JS engine of this context; here that is whatever plays the JavaScript side (the
// example, a test), handed in with the context: it implements the JS module interfaces.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

public class ReactApplicationContext extends ContextWrapper {

    private final Object javaScript;

    public ReactApplicationContext(Context base, Object javaScript) {
        super(base);
        this.javaScript = javaScript;
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(javaScript);
    }
}
