/*
 * Robolectric tests that drive MainActivity through AppHost and check the visual mode, picked
 * background pictures, ImageLoader's decoding and when the visual button shows. The picture
 * helpers write solid-colour JPEGs to the cache directory and turn them into content Uris that the
 * Pictures provider, registered by grantStorage, resolves back to file paths. The drawing helpers
 * render the activity's BackgroundTarget into an off-screen bitmap, so a test can count lit pixels
 * or sample the centre colour. tearDown stops playback after each test.
 */
package com.jallania.nonstoplullaby;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;

import com.jallania.nonstoplullaby.graphics.BackgroundTarget;
import com.jallania.nonstoplullaby.graphics.ImageLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import static com.jallania.nonstoplullaby.AppHost.click;
import static com.jallania.nonstoplullaby.AppHost.shown;
import static com.jallania.nonstoplullaby.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VisualTest {
    /**
     * The picture helpers use this application's cache directory, and shadowOf(app) is where
     * permissions are granted.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The media store's part in a pick: each picked Uri resolves to a file in the DATA column. */
    public static class Pictures extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{uri.getPath()});
            return cursor;
        }
        public String getType(Uri uri) { return "image/jpeg"; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    @After
    public void tearDown() {
        // Stops any playback a test started, such as the visual-mode test's playing session.
        AppHost.stopPlayback();
    }

    private File picture(String name, int color, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return picture(name, bitmap);
    }

    private File picture(String name, Bitmap bitmap) throws IOException {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG is lossy, which is why colours are later compared with near rather than for
            // equality.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    private static Uri pick(File file) {
        // The file path begins with "/", so it follows the authority directly and getPath() on the
        // Uri gives the file path back for Pictures to return.
        return Uri.parse("content://pictures" + file.getPath());
    }

    private static Bitmap draw(BackgroundTarget target) {
        // The bitmap is sized to the view, so the view must already have been laid out with a
        // non-zero size.
        Bitmap bitmap = Bitmap.createBitmap(target.getWidth(), target.getHeight(), Bitmap.Config.ARGB_8888);
        target.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static int litPixels(Bitmap bitmap) {
        int lit = 0;
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                if (Color.luminance(bitmap.getPixel(x, y)) > 0.2f)
                    lit++;
        return lit;
    }

    private static int centre(BackgroundTarget target) {
        Bitmap bitmap = draw(target);
        // Integer halves pick the centre pixel: for a 5-by-4 bitmap that is (2, 2).
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static boolean near(int color, int expected) {
        // Each RGB channel must be within 23 of the expected one, to allow for JPEG loss and
        // scaling; alpha is not compared.
        return Math.abs(Color.red(color) - Color.red(expected)) < 24 && Math.abs(Color.green(color) - Color.green(expected)) < 24
                && Math.abs(Color.blue(color) - Color.blue(expected)) < 24;
    }

    private static BackgroundTarget target(MainActivity activity) {
        // The first child of surfaceLayout is cast to BackgroundTarget; any other first child
        // makes this throw ClassCastException.
        return (BackgroundTarget) ((ViewGroup) activity.findViewById(R.id.surfaceLayout)).getChildAt(0);
    }

    private void grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers Pictures under the authority "pictures", the one pick puts into its Uris.
        Robolectric.setupContentProvider(Pictures.class, "pictures");
    }

    @Test
    public void visualModeDrawsTheEffectFromTheFftOfThePlayingSession() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = AppHost.launch().get();
        click(activity, R.id.radioVisualOption5);
        click(activity, R.id.btnVisual);
        // Waits until the target has created its private visualizer, so the shadow below can be
        // reached.
        waitFor(() -> ReflectionHelpers.getField(target(activity), "visualizer") != null);
        assertTrue(AppHost.service.isPlaying());
        assertFalse(shown(activity, R.id.mainLayout));

        BackgroundTarget target = target(activity);
        int quiet = litPixels(draw(target));
        Visualizer visualizer = ReflectionHelpers.getField(target, "visualizer");
        // Every FFT byte becomes 100, standing for loud audio across all bins.
        shadowOf(visualizer).setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getFft(byte[] fft) {
                Arrays.fill(fft, (byte) 100);
                return Visualizer.SUCCESS;
            }
        });
        // Triggering a capture hands that FFT to the visualizer's listener before the target is
        // drawn again.
        shadowOf(visualizer).triggerDataCapture();
        int loud = litPixels(draw(target));
        // The quiet drawing must light something, so the more-than-threefold check compares
        // against a non-zero count.
        assertTrue(quiet > 0);
        assertTrue(loud > 3 * quiet);

        // Back leaves visual mode and brings the main layout back.
        activity.onBackPressed();
        assertTrue(shown(activity, R.id.mainLayout));
    }

    @Test
    public void aPickedPictureIsSavedAndDrawnAsTheBackground() throws Exception {
        grantStorage();
        File red = picture("red.jpg", Color.RED, 900, 1200);
        MainActivity activity = AppHost.launch().get();

        click(activity, R.id.btnImages);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        // The picker's reply carries one Uri in its data, as a single pick does.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(pick(red)));

        assertTrue(((android.widget.Switch) activity.findViewById(R.id.swBgOn)).isChecked());
        try (FileInputStream in = activity.openFileInput("paths.list")) {
            // The saved list holds the resolved file path, not the content Uri, followed by a
            // newline.
            assertEquals(red.getPath() + "\n", new String(in.readAllBytes()));
        }
        BackgroundTarget target = target(activity);
        // Loading runs off the test thread, so the test polls until the centre turns red.
        waitFor(() -> near(centre(target), Color.RED));
    }

    @Test
    public void withNoSavedPathsThePlaceholderIsDrawn() throws Exception {
        grantStorage();
        MainActivity activity = AppHost.launch().get();
        BackgroundTarget target = target(activity);
        // With the background switch off, nothing is drawn bright enough to count.
        assertEquals(0, litPixels(draw(target)));

        click(activity, R.id.swBgOn);
        // Turning the background on with no saved paths still draws something, the placeholder.
        waitFor(() -> litPixels(draw(target)) > 0);

        // Stopping the loader on an interrupted thread still returns once its thread has ended.
        ImageLoader loader = ReflectionHelpers.getField(activity, "backgroundHelper");
        AppHost.runInterrupted(loader::stopLoadThread);
    }

    @Test
    public void picturesTakeTurnsAndTheIndexWrapsPastTheLast() throws Exception {
        grantStorage();
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        // Several picks come back as ClipData items rather than as data, the first item created
        // with an empty label.
        ClipData clip = ClipData.newRawUri("", pick(picture("0.jpg", colors[0], 900, 1200)));
        clip.addItem(new ClipData.Item(pick(picture("1.jpg", colors[1], 900, 1200))));
        clip.addItem(new ClipData.Item(pick(picture("2.jpg", colors[2], 900, 1200))));
        MainActivity activity = AppHost.launch().get();
        click(activity, R.id.btnImages);
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);

        BackgroundTarget target = target(activity);
        ImageLoader loader = ReflectionHelpers.getField(activity, "backgroundHelper");
        // The index moves on before each load, so the first picture shown is the second picked.
        for (int color : new int[]{colors[1], colors[2], colors[0], colors[1]}) {
            waitFor(() -> near(centre(target), color));
            loader.loadNextBitmap();
        }
    }

    @Test
    public void decodingSamplesToTheCanvasTurnsByExifAndRefusesSmallPictures() throws Exception {
        ImageLoader loader = new ImageLoader(Robolectric.buildActivity(MainActivity.class).get());

        // The 1600x2400 picture comes back at exactly the 400x600 asked for.
        Bitmap sampled = loader.decodeSampledBitmap(picture("big.jpg", Color.RED, 1600, 2400).getPath(), 400, 600);
        assertEquals(400, sampled.getWidth());
        assertEquals(600, sampled.getHeight());

        // A sideways picture with a blue top-left corner: orientation 6 turns the corner to the
        // top-right, 8, the opposite turn, to the bottom-left.
        Bitmap marked = Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888);
        marked.eraseColor(Color.RED);
        Canvas canvas = new Canvas(marked);
        canvas.clipRect(0, 0, 200, 200);
        canvas.drawColor(Color.BLUE);
        // Each row holds an orientation and the point where blue should land: rotated, the
        // 1200x800 picture becomes 800x1200 and is halved to 400x600, so the 200-pixel corner
        // becomes 100 pixels; for 90 it covers x 300 to 400 and y 0 to 100, giving (380, 20), and
        // for 270 it covers x 0 to 100 and y 500 to 600, giving (20, 580).
        for (int[] turn : new int[][]{{ExifInterface.ORIENTATION_ROTATE_90, 380, 20}, {ExifInterface.ORIENTATION_ROTATE_270, 20, 580}}) {
            File sideways = picture("sideways" + turn[0] + ".jpg", marked);
            ExifInterface exif = new ExifInterface(sideways.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(turn[0]));
            exif.saveAttributes();
            Bitmap turned = loader.decodeSampledBitmap(sideways.getPath(), 400, 600);
            assertEquals(400, turned.getWidth());
            assertEquals(600, turned.getHeight());
            assertTrue(near(turned.getPixel(turn[1], turn[2]), Color.BLUE));
            // The point mirrored through the centre lies in the opposite corner, which must still
            // be red.
            assertTrue(near(turned.getPixel(400 - turn[1], 600 - turn[2]), Color.RED));
        }

        // A 1000x280 picture, shorter than the 600 height asked for, decodes to null.
        assertNull(loader.decodeSampledBitmap(picture("small.jpg", Color.RED, 1000, 280).getPath(), 400, 600));
    }

    @Test
    public void theVisualButtonIsHiddenOnlyWithNoEffectAndNoBackground() {
        grantStorage();
        MainActivity activity = AppHost.launch().get();
        // With no effect selected and the background off, the button starts hidden.
        assertFalse(shown(activity, R.id.btnVisual));

        click(activity, R.id.radioVisualOption1);
        assertTrue(shown(activity, R.id.btnVisual));
        click(activity, R.id.radioVisualOption0);
        assertFalse(shown(activity, R.id.btnVisual));

        click(activity, R.id.swBgOn);
        assertTrue(shown(activity, R.id.btnVisual));
        click(activity, R.id.radioVisualOption2);
        click(activity, R.id.radioVisualOption0);
        // With the background on, selecting option 0 leaves the button shown.
        assertTrue(shown(activity, R.id.btnVisual));
        click(activity, R.id.swBgOn);
        // With option 0 selected, switching the background off hides the button again.
        assertFalse(shown(activity, R.id.btnVisual));
    }
}
