/*
 * Runs the main activity as the launcher would and checks what it passes to the native engine,
 * whose calls appear as lines on System.err prefixed "nvsfuri: ". Before each activity is built,
 * launch() registers an accelerometer, mounts external storage, installs the MediaStore provider
 * from stubs, resets the shared buffer and redirects System.err into it; restoreErr puts the
 * original stream back. Engine requests go through Methods.alert_message and are handled once the
 * main looper idles. Answers are read from alert_result, while started intents and returned
 * results are simulated through the activity's shadow. The Methods under test is reached through
 * the GL view's renderer.
 */
package jp.co.dranerex.nvsfuri;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import javax.imageio.ImageIO;
import java.io.PrintStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;
import stubs.LegacyMediaStore;

/** The main screen as the launcher starts it; the engine stand-in's lines show what reached it. */
@RunWith(RobolectricTestRunner.class)
public class NVSActivityTest {
    /**
     * Static so that engine() can be static; every test shares it, which is why launch resets it
     * before building the activity.
     */
    static ByteArrayOutputStream engine = new ByteArrayOutputStream();
    PrintStream err = System.err;
    SensorManager sensors;
    ActivityController<NVSActivity> controller;
    NVSActivity activity;

    @Before
    public void launch() {
        sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        engine.reset();
        // Autoflush makes each printed line land in the buffer at once; the redirection has to
        // come before setup, because nativeInit is printed while the activity is being set up.
        System.setErr(new PrintStream(engine, true));
        controller = Robolectric.buildActivity(NVSActivity.class).setup();
        activity = controller.get();
    }

    Methods methods() {
        return methods(activity);
    }

    /** The engine's request, as Methods.alert_message posts it, handled on the main thread. */
    void request(int type) {
        methods().alert_message(type);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void restoreErr() {
        System.setErr(err);
    }

    /** The lines the engine stand-in printed since the last call, without the host's own. */
    static String engine() {
        StringBuilder lines = new StringBuilder();
        // Lines without the prefix, such as stack traces, are dropped. Reading also empties the
        // buffer, so each call sees only output since the previous one, and a second call right
        // after returns "".
        for (String line : engine.toString().split("\n")) {
            if (line.startsWith("nvsfuri: ")) lines.append(line).append('\n');
        }
        engine.reset();
        return lines.toString();
    }

    static Methods methods(NVSActivity activity) {
        // The GL view is the first child of the content frame, and its renderer holds the Methods
        // instance the activity works with.
        return glView(activity).mRenderer.methods;
    }

    static NVSGLSurfaceView glView(NVSActivity activity) {
        return (NVSGLSurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void launchInitsEngineUnderFadeLayerAndListensToAccelerometer() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Child 1 of the content frame is a black layer above the GL view, kept invisible at
        // launch.
        View fade = content.getChildAt(1);
        assertEquals(Color.BLACK, ((ColorDrawable) fade.getBackground()).getColor());
        assertEquals(View.INVISIBLE, fade.getVisibility());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        int height = activity.getWindowManager().getDefaultDisplay().getHeight();
        long length = activity.getResources().openRawResourceFd(R.raw.archive).getLength();
        // nativeInit gets the display width and height, one number the test does not pin, and the
        // byte length of the raw archive resource; (?s) lets .* span the lines printed before and
        // after.
        assertTrue(engine().matches("(?s).*nvsfuri: nativeInit\\(" + width + ", " + height + ", \\d+, " + length + "\\).*"));
        assertTrue(shadowOf(sensors).hasListener(activity));
    }

    void shake(float z) {
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {0, 0, z}).setTimestamp(0).build());
    }

    @Test
    public void shakeReachesEngineOnlyPastThresholdAndInterval() throws InterruptedException {
        // A z reading of 20 from rest reaches the engine as 18.00 in the last two arguments.
        shake(20);
        assertTrue(engine().contains("updateFaceParts(0.00, 0.00, 18.00, 18.00)"));
        shake(20); // residual 16.2, but within 500 ms of the last
        assertEquals("", engine());
        Thread.sleep(600);
        // The 500 ms interval has passed, but this reading stays below the threshold, so nothing
        // is sent.
        shake(4); // residual 0.18
        assertEquals("", engine());
        // The same 20 now arrives as 14.56, not 18.00, so the value sent depends on earlier
        // readings as well as the current one.
        shake(20);
        assertTrue(engine().contains("updateFaceParts(0.00, 0.00, 14.56, 14.56)"));
    }

    /**
     * Builds an event with xy.length / 2 pointers whose ids equal their indexes, stamped with the
     * current uptime; an odd trailing value is ignored.
     */
    static MotionEvent touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchesReachEngineWithPreviousPoints() {
        NVSGLSurfaceView view = glView(activity);
        engine();
        assertTrue(view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20)));
        assertTrue(view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 30, 40)));
        // The second pointer goes down with index 1 packed above ACTION_POINTER_INDEX_SHIFT; this
        // event adds no engine line, but its two points become the previous points for the next
        // move.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 30, 40, 100, 200));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 35, 45, 110, 210));
        // Each call carries the current point and then the previous one; for the first down both
        // are (10, 20), and the two-pointer form lists current and previous for pointer 0, then
        // for pointer 1.
        assertEquals("nvsfuri: setTouchWork(0, 0, 10, 20, 10, 20)\n"
                + "nvsfuri: setTouchWork(1, 1, 30, 40, 10, 20)\n"
                + "nvsfuri: setTouchWork2(2, 4, 35, 45, 30, 40, 110, 210, 100, 200)\n", engine());
    }

    @Test
    public void pauseRemovesListenerFinishFlushesStorageDestroyEndsEngine() {
        // A plain pause removes the sensor listener but pushes no storage data; only the pause
        // that follows finish() pushes it, and nativeDone comes with destroy.
        controller.pause();
        assertFalse(shadowOf(sensors).hasListener(activity));
        assertFalse(engine().contains("pushStorageData"));
        controller.resume();
        activity.finish();
        controller.pause();
        assertTrue(engine().contains("nvsfuri: pushStorageData()"));
        controller.stop().destroy();
        assertTrue(engine().contains("nvsfuri: nativeDone()"));
    }

    @Test
    public void stateComesBackInRecreatedActivity() {
        // Scene and both image Uris are set on the old instance and must be read back from the
        // Methods of the activity that recreate() builds.
        Methods.setScene(3);
        methods(activity).mImageUri = Uri.parse("file:///sdcard/a.jpg");
        methods(activity).mWriteImageUri = Uri.parse("file:///sdcard/shakinchange/b.jpg");
        Methods restored = methods(controller.recreate().get());
        assertEquals(3, restored.mScene);
        assertEquals(Uri.parse("file:///sdcard/a.jpg"), restored.mImageUri);
        assertEquals(Uri.parse("file:///sdcard/shakinchange/b.jpg"), restored.mWriteImageUri);
    }

    @Test
    public void exitDialogAnswersOkZeroCancelOneAndDropsPendingRepeat() {
        request(NVSActivity.SHOW_EXIT_ALERT);
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        // A request repeated while the exit dialog is still open is dropped: the latest dialog
        // stays the same object, and alert_result stays -1 until a button answers.
        request(NVSActivity.SHOW_EXIT_ALERT);
        assertSame(first, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(-1, methods().alert_result);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, methods().alert_result);
        request(NVSActivity.SHOW_EXIT_ALERT);
        assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, methods().alert_result);
    }

    @Test
    public void aboutAndTwitterScreensStart() {
        request(NVSActivity.SHOW_WEB_ALERT);
        // The About and Twitter requests each start their screen and answer 0 at once; the Twitter
        // intent carries the path of mWriteImageUri as media_file.
        assertEquals(InfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, methods().alert_result);
        methods().mWriteImageUri = Uri.parse("file:///sdcard/shakinchange/1.jpg");
        request(NVSActivity.SHOW_TWITTER);
        Intent twitter = shadowOf(activity).getNextStartedActivity();
        assertEquals(TwitterActivity.class.getName(), twitter.getComponent().getClassName());
        assertEquals("/sdcard/shakinchange/1.jpg", twitter.getStringExtra("media_file"));
        assertEquals(0, methods().alert_result);
    }

    @Test
    public void galleryPickResolvesFileAndCancelGivesZero() {
        request(NVSActivity.SHOW_GALLERY);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, "/sdcard/DCIM/7.jpg");
        // The picked image is a row inserted into the stub MediaStore with a DATA path; after
        // RESULT_OK, mImageUri's path reads as that file with a doubled leading slash.
        Uri picked = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(1, methods().alert_result);
        assertEquals("//sdcard/DCIM/7.jpg", methods().mImageUri.getPath());
        request(NVSActivity.SHOW_GALLERY);
        // A cancelled pick answers 0.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(0, methods().alert_result);
        // The device model decides the gallery intent: with each of these two model strings the
        // request targets a fixed component, and with the second it also uses ACTION_PICK.
        ShadowBuild.setModel("SO-01B");
        activity = Robolectric.buildActivity(NVSActivity.class).setup().get();
        request(NVSActivity.SHOW_GALLERY);
        assertEquals("com.cooliris.media.Gallery", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        ShadowBuild.setModel("IS01");
        activity = Robolectric.buildActivity(NVSActivity.class).setup().get();
        request(NVSActivity.SHOW_GALLERY);
        pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("jp.co.sharp.android.cm.main.view.ContentManagerActivity", pick.getComponent().getClassName());
    }

    @Test
    public void cameraWritesUnderShakinchangeAndAddsMediaStoreRow() {
        request(NVSActivity.TAKE_PHOTO);
        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = methods().mWriteImageUri;
        // The capture output file sits directly in shakinchange under external storage; after
        // RESULT_OK the same Uri becomes mImageUri, and the first MediaStore insert records its
        // path.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "shakinchange"), new File(output.getPath()).getParentFile());
        assertNotNull(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent());
        assertEquals(1, methods().alert_result);
        assertEquals(output, methods().mImageUri);
        assertEquals(output.getPath(), shadowOf(activity.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.Images.Media.DATA));
    }

    @Test
    public void mailChooserCarriesImageAndItsResultClearsIt() {
        Uri image = Uri.parse("file:///sdcard/shakinchange/1.jpg");
        // The chooser wraps an ACTION_SEND that carries the image as EXTRA_STREAM along with the
        // subject and body strings; a cancelled result answers 0 and clears mWriteImageUri.
        methods().mWriteImageUri = image;
        request(NVSActivity.SEND_MAIL);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(image, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(activity.getText(R.string.label_subject), send.getCharSequenceExtra(Intent.EXTRA_SUBJECT));
        assertEquals(activity.getText(R.string.label_body), send.getCharSequenceExtra(Intent.EXTRA_TEXT));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(0, methods().alert_result);
        assertNull(methods().mWriteImageUri);
    }

    @Test
    public void savingWaitToastsAndRefusesUnmountedStorage() {
        request(NVSActivity.SHOW_SAVING_WAIT);
        assertEquals(activity.getString(R.string.label_save_photo), ShadowToast.getTextOfLatestToast());
        // After the saving-wait toast, a toast-finish request answers 0.
        request(NVSActivity.SHOW_TOAST_FINISH);
        assertEquals(0, methods().alert_result);
        // With storage unmounted, the saving-wait request answers 1 and shows a dialog whose OK
        // answers 0; a save then returns 0 and, once the looper idles, shows the save-failed
        // message.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        request(NVSActivity.SHOW_SAVING_WAIT);
        assertEquals(1, methods().alert_result);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, methods().alert_result);
        assertEquals(0, methods().machine_saveToGallery(new int[4], 2, 2));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.label_save_failed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void savedPixelsBecomeJpegUnderShakinchange() throws Exception {
        // Twelve red pixels make a 4 × 3 image; saving returns 1, writes a JPEG of that size into
        // shakinchange and records its path as the first MediaStore insert.
        int[] pixels = new int[12];
        java.util.Arrays.fill(pixels, Color.RED);
        assertEquals(1, methods().machine_saveToGallery(pixels, 4, 3));
        File saved = new File(methods().mWriteImageUri.getPath());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "shakinchange"), saved.getParentFile());
        BufferedImage jpeg = ImageIO.read(saved);
        assertEquals(4, jpeg.getWidth());
        assertEquals(3, jpeg.getHeight());
        assertEquals(saved.getPath(), shadowOf(activity.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.Images.Media.DATA));
    }

    @Test
    public void largePngLoadsShrunk() throws Exception {
        File png = File.createTempFile("large", ".png");
        // A 2048 × 1536 PNG arrives as 682 × 512, a third of each side with the fraction dropped
        // (2048 / 3 = 682.67); 682 × 512 = 349184 pixels.
        ImageIO.write(new BufferedImage(2048, 1536, BufferedImage.TYPE_INT_RGB), "png", png);
        methods().mImageUri = Uri.fromFile(png);
        engine();
        assertEquals(1, methods().machine_loadFromCamera()); // no camera bitmap: the gallery Uri
        assertTrue(engine().contains("storePhotoImage(349184 pixels, 682, 512)"));
    }

    @Test
    public void bytesThatAreNoImageGiveReadError() throws Exception {
        // The shadow normally accepts invalid image data; switching that off makes the three-byte
        // file fail to decode, so loading answers 0 and the load-failed toast shows after the
        // looper idles.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File junk = File.createTempFile("junk", ".jpg");
        java.nio.file.Files.write(junk.toPath(), new byte[] {1, 2, 3});
        methods().mImageUri = Uri.fromFile(junk);
        assertEquals(0, methods().machine_loadFromGallery());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.label_load_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setFileUriOpensOnlyAnExistingFile() throws Exception {
        // copyFilename is static and holds the Uri string that setFileURI checks: a path with no
        // file answers 0, and an existing file answers 1 and becomes mImageUri.
        Methods.copyFilename(Uri.fromFile(new File("/no/such/file.jpg")).toString());
        assertEquals(0, methods().setFileURI());
        File photo = File.createTempFile("photo", ".jpg");
        Methods.copyFilename(Uri.fromFile(photo).toString());
        assertEquals(1, methods().setFileURI());
        assertEquals(Uri.fromFile(photo), methods().mImageUri);
    }

    @Test
    public void cameraModelOneTakesBitmapAndModelFourCountsMediaStore() {
        // With this model and release 1.6, capture asks for return-data, and the returned bitmap
        // is what loadFromCamera hands over: 300 × 200 = 60000 pixels.
        ShadowBuild.setModel("SO-01B");
        ShadowBuild.setVersionRelease("1.6");
        activity = Robolectric.buildActivity(NVSActivity.class).setup().get();
        request(NVSActivity.TAKE_PHOTO);
        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertTrue(capture.getBooleanExtra("return-data", false));
        Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        assertEquals(1, methods().alert_result);
        engine();
        assertEquals(1, methods().machine_loadFromCamera());
        assertTrue(engine().contains("storePhotoImage(60000 pixels, 300, 200)"));
        // With this model no bitmap is taken: a capture that adds no MediaStore row answers 0,
        // while one after which a row appears answers 1 with that row's file as mImageUri.
        ShadowBuild.setModel("SC-02B");
        activity = Robolectric.buildActivity(NVSActivity.class).setup().get();
        request(NVSActivity.TAKE_PHOTO);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        assertEquals(0, methods().alert_result); // no new photo
        request(NVSActivity.TAKE_PHOTO);
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, "/sdcard/DCIM/8.jpg");
        activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        assertEquals(1, methods().alert_result);
        assertEquals("//sdcard/DCIM/8.jpg", methods().mImageUri.getPath());
    }
}
