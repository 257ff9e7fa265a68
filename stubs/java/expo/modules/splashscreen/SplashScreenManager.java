// Stand-in for Expo's SplashScreenManager: there is no splash screen to draw here, so registering only logs.
package expo.modules.splashscreen;

import android.app.Activity;
import android.util.Log;

public class SplashScreenManager {
    public static void registerOnActivity(Activity activity) {
        Log.i("SplashScreen", "Splash screen registered on " + activity.getClass().getSimpleName());
    }
}
