/*
 * Initializes the Backend singleton with this Application when the process starts.
 */
package xyz.obberia.app;

import android.app.Application;

public final class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Backend.INSTANCE.init(this);
    }
}
