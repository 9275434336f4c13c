// Stand-in for the support-library class MediaMetadataCompat (renamed members),
// delegating to the framework MediaMetadata.
package android.support.v4.media;

import android.graphics.Bitmap;
import android.media.MediaMetadata;

public class MediaMetadataCompat {
    public static final String METADATA_KEY_ALBUM_ART = MediaMetadata.METADATA_KEY_ALBUM_ART;
    public static final String METADATA_KEY_ARTIST = MediaMetadata.METADATA_KEY_ARTIST;
    public static final String METADATA_KEY_ALBUM = MediaMetadata.METADATA_KEY_ALBUM;
    public static final String METADATA_KEY_TITLE = MediaMetadata.METADATA_KEY_TITLE;
    public static final String METADATA_KEY_TRACK_NUMBER = MediaMetadata.METADATA_KEY_TRACK_NUMBER;
    public static final String METADATA_KEY_DURATION = MediaMetadata.METADATA_KEY_DURATION;

    /** The framework metadata, read by MediaSessionCompat. */
    public final MediaMetadata metadata;

    MediaMetadataCompat(MediaMetadata metadata) {
        this.metadata = metadata;
    }

    /** Builder */
    public static class a {
        private final MediaMetadata.Builder builder = new MediaMetadata.Builder();

        public a a(String key, Bitmap value) {
            builder.putBitmap(key, value);
            return this;
        }

        public a a(String key, String value) {
            builder.putString(key, value);
            return this;
        }

        public a a(String key, long value) {
            builder.putLong(key, value);
            return this;
        }

        /** build */
        public MediaMetadataCompat a() {
            return new MediaMetadataCompat(builder.build());
        }
    }
}
