// Stand-in for the renamed support-compat R.dimen class (android.support.a.a.b),
// pointing at the app's own dimens.
package android.support.a.a;

public final class b {
    public static final int compat_notification_large_icon_max_width =
            jp.quanonex.miku2go.R.dimen.compat_notification_large_icon_max_width;
    public static final int compat_notification_large_icon_max_height =
            jp.quanonex.miku2go.R.dimen.compat_notification_large_icon_max_height;
}
