package jp.co.dranerex.nvsfuri;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

/** The main screen as the launcher starts it; the engine stand-in's lines show what reached it. */
@RunWith(RobolectricTestRunner.class)
public class NVSActivityTest {
    static ByteArrayOutputStream engine = new ByteArrayOutputStream();
    PrintStream err = System.err;
    SensorManager sensors;
    ActivityController<NVSActivity> controller;
    NVSActivity activity;

    @Before
    public void launch() {
        sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        engine.reset();
        System.setErr(new PrintStream(engine, true));
        controller = Robolectric.buildActivity(NVSActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void restoreErr() {
        System.setErr(err);
    }

    /** The lines the engine stand-in printed since the last call, without the host's own. */
    static String engine() {
        StringBuilder lines = new StringBuilder();
        for (String line : engine.toString().split("\n")) {
            if (line.startsWith("nvsfuri: ")) lines.append(line).append('\n');
        }
        engine.reset();
        return lines.toString();
    }

    static Methods methods(NVSActivity activity) {
        return glView(activity).mRenderer.methods;
    }

    static NVSGLSurfaceView glView(NVSActivity activity) {
        return (NVSGLSurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void launchInitsEngineUnderFadeLayerAndListensToAccelerometer() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        View fade = content.getChildAt(1);
        assertEquals(Color.BLACK, ((ColorDrawable) fade.getBackground()).getColor());
        assertEquals(View.INVISIBLE, fade.getVisibility());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        int height = activity.getWindowManager().getDefaultDisplay().getHeight();
        long length = activity.getResources().openRawResourceFd(R.raw.archive).getLength();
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
        shake(20);
        assertTrue(engine().contains("updateFaceParts(0.00, 0.00, 18.00, 18.00)"));
        shake(20); // residual 16.2, but within 500 ms of the last
        assertEquals("", engine());
        Thread.sleep(600);
        shake(4); // residual 0.18
        assertEquals("", engine());
        shake(20);
        assertTrue(engine().contains("updateFaceParts(0.00, 0.00, 14.56, 14.56)"));
    }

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
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 30, 40, 100, 200));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 35, 45, 110, 210));
        assertEquals("nvsfuri: setTouchWork(0, 0, 10, 20, 10, 20)\n"
                + "nvsfuri: setTouchWork(1, 1, 30, 40, 10, 20)\n"
                + "nvsfuri: setTouchWork2(2, 4, 35, 45, 30, 40, 110, 210, 100, 200)\n", engine());
    }

    @Test
    public void pauseRemovesListenerAndFinishFlushesStorage() {
        controller.pause();
        assertFalse(shadowOf(sensors).hasListener(activity));
        assertFalse(engine().contains("pushStorageData"));
        controller.resume();
        activity.finish();
        controller.pause();
        assertTrue(engine().contains("nvsfuri: pushStorageData()"));
    }

    @Test
    public void stateComesBackInRecreatedActivity() {
        Methods.setScene(3);
        methods(activity).mImageUri = Uri.parse("file:///sdcard/a.jpg");
        methods(activity).mWriteImageUri = Uri.parse("file:///sdcard/shakinchange/b.jpg");
        Methods restored = methods(controller.recreate().get());
        assertEquals(3, restored.mScene);
        assertEquals(Uri.parse("file:///sdcard/a.jpg"), restored.mImageUri);
        assertEquals(Uri.parse("file:///sdcard/shakinchange/b.jpg"), restored.mWriteImageUri);
    }
}
