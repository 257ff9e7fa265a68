// Stand-in for Expo's ReactActivityDelegateWrapper: wraps the app's ReactActivityDelegate and hands each
// lifecycle call on to it (Expo's module lifecycle listeners are not part of this app).
package expo.modules;

import android.os.Bundle;
import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;

public class ReactActivityDelegateWrapper extends ReactActivityDelegate {
    private final ReactActivityDelegate delegate;

    public ReactActivityDelegateWrapper(ReactActivity activity, boolean isNewArchitectureEnabled, ReactActivityDelegate delegate) {
        super(activity, delegate.getMainComponentName());
        this.delegate = delegate;
    }

    @Override public void onCreate(Bundle savedInstanceState) { delegate.onCreate(savedInstanceState); }

    @Override public void onDestroy() { delegate.onDestroy(); }

    @Override public boolean onBackPressed() { return delegate.onBackPressed(); }
}
