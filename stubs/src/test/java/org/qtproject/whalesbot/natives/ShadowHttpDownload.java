package org.qtproject.whalesbot.natives;

import org.qtproject.whalesbot.scratch.HttpDownload;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the Qt app's native side of HttpDownload: records each native call in
 * {@link ShadowBledelegateandroid#calls}, named "HttpDownload.&lt;method&gt;", and prints it.
 */
@Implements(HttpDownload.class)
public class ShadowHttpDownload {

    @Implementation
    protected static void native_progress(long nativeObject, long downLoaded, long totalSize) {
        ShadowBledelegateandroid.record("HttpDownload.native_progress", nativeObject, downLoaded, totalSize);
    }

    @Implementation
    protected static void native_finished(long nativeObject) {
        ShadowBledelegateandroid.record("HttpDownload.native_finished", nativeObject);
    }
}
