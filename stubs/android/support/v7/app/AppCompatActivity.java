/*
 * Stand-in for the support library's AppCompatActivity (Maven serves it only as AARs whose
 * classes, resources and theme a plain Maven build can't link). It is a plain Activity.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
