package org.qtproject.qt5.android.bindings;

import android.app.Activity;

/**
 * Stand-in for Qt's Android binding activity, which hosts the Qt app's native library and is not
 * served by any registry. Bledelegateandroid only extends it and calls Activity's own methods on it.
 */
public class QtActivity extends Activity {
}
