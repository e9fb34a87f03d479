/*
 * Checks how pictures move in and out of KidsPaint: saving and sharing the drawing through the
 * media store after a storage permission request, and taking a background from the camera, a
 * gallery pick or an incoming share. DecodingMedia replaces MediaStore.Images.Media.getBitmap so
 * that bytes registered with the shadow content resolver are really decoded, and unreadable bytes
 * surface as IOException. Each test registers streams on the resolver before the activity asks for
 * them, then starts the activity (or builds it with an intent), feeds back results with
 * receiveResult or answerPermission, and inspects toasts, started intents and the background
 * bitmap.
 */
package mimetix.kdpaint;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pictures in and out of the paint screen, with Robolectric playing the permission dialog, the
 * media store, the camera app and the gallery.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PicturesTest.DecodingMedia.class)
public class PicturesTest {
    /** Robolectric's own getBitmap makes up a picture; this one decodes the stream as Android does. */
    @Implements(MediaStore.Images.Media.class)
    public static class DecodingMedia {
        /**
         * Replaces the static getBitmap for every test in this class through the Config shadows
         * setting.
         */
        @Implementation
        protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
            try (InputStream in = cr.openInputStream(url)) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                // decodeStream gives null for bytes that are not an image, and this turns that
                // into an IOException, which the unreadable-picture test expects to show as the
                // error toast.
                if (bitmap == null)
                    throw new IOException("not a picture: " + url);
                return bitmap;
            }
        }
    }

    /**
     * The tests register an output stream at this URI and expect the activity to save and share
     * the drawing there.
     */
    static final Uri FIRST_IMAGE = Uri.parse("content://media/external/images/media/1");

    Context app = RuntimeEnvironment.getApplication();
    ContentResolver resolver = app.getContentResolver();
    KidsPaint activity;

    void start() {
        activity = Robolectric.buildActivity(KidsPaint.class).setup().get();
    }

    /** A JPEG of w x h pixels in one colour, as a camera or gallery would hand it over. */
    static byte[] jpeg(int w, int h, int color) {
        // Quality 100 still shifts the colour slightly, which is why red allows a margin.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    Bitmap background() {
        return ((BitmapDrawable) activity.view.getBackground()).getBitmap();
    }

    static boolean red(int color) {
        // Allows the margin JPEG leaves around pure red, for example a decoded (250, 5, 3) still
        // counts.
        return Color.red(color) > 200 && Color.green(color) < 50 && Color.blue(color) < 50;
    }

    /** Clicks the menu item and answers the permission dialog that it opens, the way Android does. */
    void answerPermission(int item, int requestCode, int answer) {
        shadowOf(activity).clickMenuItem(item);
        // The request must use the expected code and ask for write access to storage first.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The permission is granted only for a granted answer, so a denied answer leaves it
        // missing for any later check.
        if (answer == PackageManager.PERMISSION_GRANTED)
            shadowOf((Application) app).grantPermissions(request.requestedPermissions);
        // These extras carry the names and results that the system dialog would send back.
        Intent result = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { answer });
        // This who string routes the result to the activity's permission callback with the given
        // request code.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode,
                Activity.RESULT_OK, result);
    }

    void stroke() {
        // Down and one move without an up; the saved picture is still expected to show the line.
        activity.view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 40, 100, 0));
        activity.view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 200, 100, 0));
    }

    @Test
    public void saveAsksForStorageThenPutsTheDrawingIntoTheMediaStore() {
        start();
        stroke();
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Writes to FIRST_IMAGE now go into saved, which is decoded below.
        shadowOf(resolver).registerOutputStream(FIRST_IMAGE, saved);
        answerPermission(R.id.save, KidsPaint.PERMISSION_SAVE, PackageManager.PERMISSION_GRANTED);

        assertEquals(activity.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        Bitmap picture = BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size());
        // The saved width is KidsPaint.width and the height is the view's height.
        assertEquals(KidsPaint.width, picture.getWidth());
        assertEquals(activity.view.getHeight(), picture.getHeight());
        // The saved JPEG blurs the bright stroke's full channel, at times below 240.
        int color = picture.getPixel(120, 100);
        assertTrue(Math.max(Color.red(color), Math.max(Color.green(color), Color.blue(color))) > 200);
        // The untouched area stays near black, and a red channel below 16 allows for JPEG noise.
        assertTrue(Color.red(picture.getPixel(120, 200)) < 16);
    }

    @Test
    public void shareOpensAChooserForTheDrawingInTheMediaStore() {
        start();
        shadowOf(resolver).registerOutputStream(FIRST_IMAGE, new ByteArrayOutputStream());
        answerPermission(R.id.share, KidsPaint.PERMISSION_SHARE, PackageManager.PERMISSION_GRANTED);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The send intent sits inside the chooser as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals(FIRST_IMAGE, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(activity.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(activity.getString(R.string.message), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refusedStoragePermissionShowsTheError() {
        start();
        answerPermission(R.id.save, KidsPaint.PERMISSION_SAVE, PackageManager.PERMISSION_DENIED);
        assertEquals(activity.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        // Resetting clears the first toast, so the second check is met only by the share path.
        ShadowToast.reset();
        answerPermission(R.id.share, KidsPaint.PERMISSION_SHARE, PackageManager.PERMISSION_DENIED);
        assertEquals(activity.getString(R.string.error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraPhotoBecomesTheBackground() throws Exception {
        // The camera feature must be set before start, so the menu is built with it present.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        start();
        Menu menu = new RoboMenu(activity);
        // A fresh RoboMenu shows which items onCreateOptionsMenu keeps.
        activity.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.camera));
        shadowOf(activity).clickMenuItem(R.id.camera);
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());

        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo goes to a FileProvider URI with this authority, and writing through the
        // resolver puts the bytes where the activity will read them.
        assertEquals("mimetix.kdpaint.fileprovider", output.getAuthority());
        try (OutputStream out = resolver.openOutputStream(output)) {
            out.write(jpeg(4, 3, Color.RED));
        }
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);

        // The 4 by 3 photo is scaled to 627 by 470, which keeps about the same 4:3 shape.
        assertEquals(627, background().getWidth());
        assertEquals(470, background().getHeight());
        assertTrue(red(background().getPixel(300, 200)));
    }

    @Test
    public void cameraItemIsRemovedWithoutACamera() {
        start();
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // Without the camera feature the camera item is gone, while the album item stays.
        assertNull(menu.findItem(R.id.camera));
        assertNotNull(menu.findItem(R.id.album));
    }

    @Test
    public void albumPictureBecomesTheBackgroundTurnedByItsExif() throws Exception {
        // The JPEG is written to a real file so ExifInterface can add an orientation, and then it
        // is read back as bytes.
        File picked = new File(app.getCacheDir(), "picked.jpg");
        try (OutputStream out = new FileOutputStream(picked)) {
            out.write(jpeg(4, 2, Color.RED));
        }
        ExifInterface exif = new ExifInterface(picked.getAbsolutePath());
        // A 90 degree turn makes the 4 by 2 picture 2 by 4, which is why the background comes out
        // 320 by 640 rather than wider than tall.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        byte[] bytes = Files.readAllBytes(picked.toPath());
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // A supplier gives a fresh stream each time the URI is opened, so the picture can be read
        // more than once.
        shadowOf(resolver).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));

        start();
        shadowOf(activity).clickMenuItem(R.id.album);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));

        assertEquals(320, background().getWidth());
        assertEquals(640, background().getHeight());
        // The centre of the turned picture is still red.
        assertTrue(red(background().getPixel(160, 320)));

        // A picture of 1,000,000 bytes or more (here padded with zeros after the JPEG's end) is
        // decoded at half size. At twice the view's size it then fits the view exactly, and
        // setPicture takes it as it is, without centring.
        int w = activity.view.getWidth(), h = activity.view.getHeight();
        byte[] big = Arrays.copyOf(jpeg(2 * w, 2 * h, Color.RED), 1000000);
        Uri bigUri = Uri.parse("content://media/external/images/media/8");
        shadowOf(resolver).registerInputStreamSupplier(bigUri, () -> new ByteArrayInputStream(big));
        shadowOf(activity).clickMenuItem(R.id.album);
        pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(bigUri));

        // The half-size decode matches the view exactly, so the bitmap keeps the view's size.
        assertEquals(w, background().getWidth());
        assertEquals(h, background().getHeight());
        // FILL gravity means the bitmap is stretched over the view rather than centred.
        assertEquals(Gravity.FILL, ((BitmapDrawable) activity.view.getBackground()).getGravity());
        assertTrue(red(background().getPixel(w / 2, h / 2)));
    }

    @Test
    public void sharedImageOpensAsTheBackground() {
        Uri uri = Uri.parse("content://media/external/images/media/9");
        // A single stream is registered, so it can be read only once.
        shadowOf(resolver).registerInputStream(uri, new ByteArrayInputStream(jpeg(4, 3, Color.RED)));
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri);
        // The manifest must route an image/jpeg share to KidsPaint.
        assertEquals(KidsPaint.class.getName(), app.getPackageManager().resolveActivity(send, 0).activityInfo.name);
        // The share intent is given at build time, so the picture is handled during setup.
        activity = Robolectric.buildActivity(KidsPaint.class, send).setup().get();
        assertEquals(627, background().getWidth());
        assertTrue(red(background().getPixel(300, 200)));
    }

    @Test
    public void unreadablePicturesAndCancelledResultsKeepTheBackground() {
        Uri junk = Uri.parse("content://media/external/images/media/3");
        // Three bytes that do not form an image, so decoding fails.
        shadowOf(resolver).registerInputStream(junk, new ByteArrayInputStream(new byte[] { 1, 2, 3 }));
        activity = Robolectric.buildActivity(KidsPaint.class, new Intent(Intent.ACTION_SEND)
                .setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, junk)).setup().get();
        // A failed shared picture gives this exact message instead of the error string.
        assertEquals("No picture found.", ShadowToast.getTextOfLatestToast());

        // Registered again because the first stream has already been read.
        shadowOf(resolver).registerInputStream(junk, new ByteArrayInputStream(new byte[] { 1, 2, 3 }));
        shadowOf(activity).clickMenuItem(R.id.album);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(junk));
        assertEquals(activity.getString(R.string.error), ShadowToast.getTextOfLatestToast());

        shadowOf(activity).clickMenuItem(R.id.album);
        pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled pick changes nothing, and the earlier failures left no bitmap background
        // either.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertFalse(activity.view.getBackground() instanceof BitmapDrawable);
    }
}
