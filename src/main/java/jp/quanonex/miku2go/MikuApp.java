/*
 * Holds the running Application in a static field set in onCreate; getInstance returns null before
 * that.
 */
package jp.quanonex.miku2go;

import android.app.Application;

public final class MikuApp extends Application {

    private static MikuApp sMiku;

    @Override
    public final void onCreate(){
        super.onCreate();
        sMiku = this; // Save the context.
    }

    public static MikuApp getInstance(){
        return sMiku;
    }

}
