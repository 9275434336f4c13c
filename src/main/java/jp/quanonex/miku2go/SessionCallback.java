/*
 * Empty platform session callback; every callback keeps the base behavior.
 */
package jp.quanonex.miku2go;

import android.media.session.MediaSession;

final class SessionCallback extends MediaSession.Callback{
    } // SessionCallback end
