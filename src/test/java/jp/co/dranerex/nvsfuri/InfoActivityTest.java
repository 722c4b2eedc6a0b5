/*
 * Drives the About screen through Robolectric by the child order of its root layout: index 1 is
 * close, 2 License, 3 the title and 4 the web view. Taps are raw down and up MotionEvents followed
 * by draining the main looper. Button state is read back as the drawable resource each background
 * was created from. The title and getLanguage are checked under the default locale and again under
 * Japanese, the License dialog for reuse while it is open, and the web view for the bundled page
 * it loads.
 */
package jp.co.dranerex.nvsfuri;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import java.util.Locale;
import java.util.Scanner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The About screen: its children are the background, close, License, title and web view. */
@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {
    InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();
    ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

    /**
     * The \A delimiter matches only at the start of input, so next() returns the whole stream as
     * one token; an empty stream would make next() throw NoSuchElementException.
     */
    static String text(java.io.InputStream in) {
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    /**
     * Touches at (1, 1) with the given action; idling the main looper afterwards runs whatever the
     * handler posted, such as finishing or showing the dialog, before the test asserts.
     */
    static void tap(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int drawable(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void titleShowsVersionByLocaleAsGetLanguageTells() {
        // Under the runner's default locale the title is the English one and getLanguage answers
        // 1; Locale.setDefault only affects an activity built afterwards, hence the rebuild before
        // the Japanese check.
        assertEquals("SHAKIN'Change!\nVer 1.0", ((TextView) layout.getChildAt(3)).getText().toString());
        assertEquals(1, new Methods(RuntimeEnvironment.getApplication()).getLanguage());
        Locale.setDefault(Locale.JAPANESE);
        layout = (ViewGroup) ((ViewGroup) Robolectric.buildActivity(InfoActivity.class).setup().get()
                .findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("フルット・カワール\nVer 1.0", ((TextView) layout.getChildAt(3)).getText().toString());
        assertEquals(0, new Methods(RuntimeEnvironment.getApplication()).getLanguage());
    }

    @Test
    public void closeButtonShowsPressedStateAndFinishesOnRelease() {
        View close = layout.getChildAt(1);
        assertEquals(R.drawable.common_bt_cancel, drawable(close));
        tap(close, MotionEvent.ACTION_DOWN);
        assertEquals(R.drawable.common_bt_cancel_press, drawable(close));
        assertFalse(activity.isFinishing());
        tap(close, MotionEvent.ACTION_UP);
        assertEquals(R.drawable.common_bt_cancel, drawable(close));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void licenseButtonOpensOneDialogWithLicenseText() {
        View license = layout.getChildAt(2);
        tap(license, MotionEvent.ACTION_DOWN);
        assertEquals(R.drawable.license_press, drawable(license));
        tap(license, MotionEvent.ACTION_UP);
        assertEquals(R.drawable.license, drawable(license));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(activity.getResources().openRawResource(R.raw.license)),
                shadowOf(dialog).getMessage().toString());
        // A second press while the dialog is showing opens no other, so the latest dialog is still
        // the same object; only after OK dismisses it does a press create a new one.
        tap(license, MotionEvent.ACTION_DOWN);
        tap(license, MotionEvent.ACTION_UP);
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        tap(license, MotionEvent.ACTION_DOWN);
        tap(license, MotionEvent.ACTION_UP);
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void webViewLoadsShippedAboutPage() throws Exception {
        assertEquals("file:///android_asset/index.html", shadowOf((WebView) layout.getChildAt(4)).getLastLoadedUrl());
        assertTrue(text(activity.getAssets().open("index.html")).contains("Shake the phone"));
    }
}
