/*
 * Hosts a full-screen painting surface and maps hardware keys, options-menu items and
 * accelerometer shakes to calls on that view, such as undo, clear and gradient fills. Preference
 * values are read in onCreate and read again in onResume, but only after the menu has opened the
 * preferences screen, which is marked by the pref flag. Save and share render the view into a
 * cached bitmap and insert it into the media store; on API 23 and later they run through
 * requestPermission and onRequestPermissionsResult. Camera and album pictures come back through
 * onActivityResult, where they are decoded, optionally downsampled and rotated, then passed to
 * setPicture. The showDialog flag is true while a confirmation dialog is open, and it blocks
 * shake-to-clear during that time.
 */
package mimetix.kdpaint;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.util.Random;

public class KidsPaint extends AppCompatActivity implements SensorEventListener {

    /**
     * Request codes for the storage permission. requestPermission uses them to choose save or
     * share, and onRequestPermissionsResult matches them to resume that action.
     */
    public static final int PERMISSION_SAVE = 1;
    public static final int PERMISSION_SHARE = 2;
    /**
     * Request codes for startActivityForResult, matched in onActivityResult. They share values
     * with the permission codes, but the two sets arrive through separate callbacks.
     */
    private final int REQUEST_CAMERA = 0;
    private final int REQUEST_ALBUM = 1;

    /**
     * Drawing surface found through R.id.paint. Every drawing action here is delegated to it, so
     * it must be set by onCreate before any key, menu or sensor callback runs.
     */
    KidsPaintView view;

    /** Used to pick random colors. */
    Random rnd = new Random();

    /** Used to capture display image. */
    Bitmap bitmap = null;
    /**
     * Created together with bitmap, only once, in drawBitmap. Later saves and shares draw into the
     * same pair.
     */
    Canvas canvas;

    /** Size of the display in pixels. */
    static int width;
    /**
     * Filled from the default display in onCreate. drawBitmap uses width as the width of the
     * captured bitmap.
     */
    static int height;

    /** Background color of the drawing. */
    int bgcolor = Color.BLACK;

    /** Device sensor manager. */
    private SensorManager sensorManager;

    /** Test the device for a tablet or a phone.*/
    static boolean tablet = false;

    /** Keep track of the action bar position and status. */
    static ActionBar actionBar;
    static boolean showBar = true;

    /**
     * The most recently shown confirmation dialog, kept so that onPause can dismiss it.
     */
    private AlertDialog dialog;

    /** Acceleration needed to clear the screen by shaking. */
    int shakeLimit = 17;

    static long timer = 0;

    /** Show or hide modal dialog. */
    boolean showDialog = false;

    /** Preference toggle. */
    boolean pref = false;

    /** Uri of the camera output file. */
    private Uri selectedPhotoPath;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        // The overlay feature lets the action bar float over the drawing instead of shrinking it.
        // requestFeature has to run before setContentView, which is why it comes this early.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        //----------------------------------------------------------------------
        // Tablet or phone layout
        //----------------------------------------------------------------------
        Configuration config = getResources().getConfiguration();
        // The mask keeps only the screen-size bits of screenLayout. Large and xlarge sizes count
        // as a tablet, and every other size as a phone.
        int size = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
        tablet = (size == Configuration.SCREENLAYOUT_SIZE_LARGE ||
                  size == Configuration.SCREENLAYOUT_SIZE_XLARGE);

        // Get the actionBar handler.
        actionBar = getSupportActionBar();

        // A tablet is locked to the orientation it had at launch, so one started in landscape
        // stays in landscape. A phone is always locked to portrait.
        if (tablet)
        {
            if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else
            // Lock the orientation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //----------------------------------------------------------------------
        // Get the width and height of the physical display.
        //----------------------------------------------------------------------
        Display d = getWindowManager().getDefaultDisplay();
        // Pixel size of the default display, stored in static fields.
        width = d.getWidth();
        height = d.getHeight();

        // The preference gives a black background when true and white when false.
        bgcolor = (Preference.getBackground(this))? Color.BLACK: Color.WHITE;

        // Shake threshold in m/s². It is 17 when clearing asks for confirmation and 19 when a
        // shake clears at once. The accelerometer includes gravity, so a device at rest reads
        // about 9.8 on one axis, below either limit.
        shakeLimit = (Preference.confirmClear(this))? 17: 19;

        // Load the layout for the custom view.
        setContentView(R.layout.main);
        view = findViewById(R.id.paint);
        view.setKeepScreenOn(true);
        view.setMultitouch(Preference.supportMultitouch(this));
        // The window behind the view is always black, whatever background the drawing uses.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));

        // Get the sensor manager.
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        // Check if the app was started to receive a shared image.
        Intent intent = getIntent();
        String action = intent.getAction();

        // When the activity is launched through ACTION_SEND, the shared image in EXTRA_STREAM
        // becomes the picture instead of a cleared screen. Any failure to load that bitmap only
        // shows a toast.
        if (action != null && action.equals(Intent.ACTION_SEND))
        {
            Bundle extras = intent.getExtras();
            Uri uri = (Uri)extras.get(Intent.EXTRA_STREAM);
            try{
                Bitmap b = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                view.setPicture(b);
            } catch (Exception e) {
                Toast.makeText(this, "No picture found.", Toast.LENGTH_SHORT).show();
            }
        } else {
            // On a normal launch the screen is cleared to the background color and the logo is
            // shown. Phones with shaking enabled also get a hint.
            view.clearScreen(bgcolor);
            showLogo(Toast.LENGTH_SHORT);
            if (tablet == false && Preference.canShake(this))
                Toast.makeText(this, R.string.shake, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Listen to the accelerometer.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                                       SensorManager.SENSOR_DELAY_NORMAL);

        // pref is set only by the menu's preferences item. It is reset first, so settings are
        // re-read once after returning from that screen and later resumes skip this block.
        if (pref)
        {
            pref = false;

            int color = (Preference.getBackground(this))? Color.BLACK: Color.WHITE;

            // The view color is changed only when the background preference really changed, so
            // returning without changes leaves the view alone.
            if (bgcolor != color)
            {
                bgcolor = color;
                view.setColor(bgcolor);
            }

            shakeLimit = (Preference.confirmClear(this))? 17: 19;
            view.setMultitouch(Preference.supportMultitouch(this));
            view.setSize(Preference.isThickLine(this));
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Stop listening to the sensor.
        sensorManager.unregisterListener(this);

        // A dialog left open across a pause is dismissed, and showDialog is reset so that
        // shake-to-clear works again after resuming.
        if (dialog != null)
        {
            dialog.dismiss();
            showDialog = false;
        }
    }

    //--------------------------------------------------------------------------
    // Override Listeners for the accelerometer.
    //--------------------------------------------------------------------------
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    public void onSensorChanged(SensorEvent event)
    {
        // A clear needs all five conditions: shaking enabled, at least one line drawn, an
        // accelerometer event, no dialog open, and some axis beyond shakeLimit. With a limit of
        // 17, a reading of (3, 18, 9) triggers on the second axis, while a device at rest reading
        // about (0, 9.8, 0) does not.
        Sensor mySensor = event.sensor;

        // Clear the screen when the device is shaken.
        if (Preference.canShake(this) &&
            view.lines.size() > 0 &&
            mySensor.getType() == Sensor.TYPE_ACCELEROMETER &&
            showDialog == false &&
            (Math.abs(event.values[0]) > shakeLimit ||
             Math.abs(event.values[1]) > shakeLimit ||
             Math.abs(event.values[2]) > shakeLimit))
        {
            // clearScreen may open a confirmation dialog, which sets showDialog and blocks further
            // shake clears until the dialog closes.
            clearScreen();
        }
    }

    //--------------------------------------------------------------------------
    // Gradient color using keypad.
    //--------------------------------------------------------------------------
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg)
    {
        // ret stays true, marking the key as consumed, for every case except default. The BACK key
        // is therefore handled entirely here and never reaches the framework.
        boolean ret = true;

        // A fresh random color with each channel in 0..255 is drawn for every key press. Only the
        // direction keys use it.
        int color = Color.rgb(rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));

        // Any key stops color cycling first, including SEARCH, which then starts it again.
        view.stopColorCycle();

        switch (keyCode)
        {
            // HOME key.
            case KeyEvent.KEYCODE_HOME:
                eraseDrawing();
                break;

            // Hardware BACK key.
            case KeyEvent.KEYCODE_BACK:
                // Removes the last line if there is one, and otherwise clears the view.
                if (view.lines.size() > 0)
                    view.undo();
                else
                    view.clear();
                break;

            // Hardware CALL key.
            case KeyEvent.KEYCODE_CALL:
                clearScreen();
                break;

            // LEFT.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // The arguments are swapped between LEFT and RIGHT, and between UP and DOWN, so
                // the random color and the background trade ends of the gradient.
                view.setHorizontalGradient(color, bgcolor);
                break;

            // RIGHT.
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                view.setHorizontalGradient(bgcolor, color);
                break;

            // UP.
            case KeyEvent.KEYCODE_DPAD_UP:
                view.setVerticalGradient(color, bgcolor);
                break;

            // DOWN.
            case KeyEvent.KEYCODE_DPAD_DOWN:
                view.setVerticalGradient(bgcolor, color);
                break;

            // MID.
            case KeyEvent.KEYCODE_DPAD_CENTER:
                view.setRadialGradient(color, bgcolor);
                break;

            // Color cycle with the SEARCH key.
            case KeyEvent.KEYCODE_SEARCH:
                view.colorCycle();
                break;

            default:
                // Keys not handled here go to the framework, and its result decides whether the
                // key counts as consumed.
                ret = super.onKeyDown(keyCode, msg);
                break;
        }

        return ret;
    }

    //--------------------------------------------------------------------------
    // Override Menu.
    //--------------------------------------------------------------------------
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        // The camera item is removed at the next line on devices without a camera, so the
        // R.id.camera case below runs only on devices that have one.
        inflater.inflate(R.menu.menu, menu);

        // Remove camera menu if camera doesn't exist!
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
            menu.removeItem(R.id.camera);

        // Opening the menu stops any running color cycle.
        view.stopColorCycle();
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Save and share do not run directly. requestPermission either runs them now or defers
            // them until the permission dialog answers.
            case R.id.save:     requestPermission(KidsPaint.this, PERMISSION_SAVE);
                                break;

            case R.id.share:    requestPermission(KidsPaint.this, PERMISSION_SHARE);
                                break;

            // With confirmation on, eraseDrawing shows its dialog. Otherwise the view is cleared
            // directly, the same thing eraseDrawing would do itself in that case.
            case R.id.erase:    if (Preference.confirmClear(this))
                                    eraseDrawing();
                                else
                                    view.clear();
                                break;

            case R.id.undo:     if (view.lines.size() > 0)
                                    view.undo();
                                else
                                    view.clear();
                                break;

            // Returns before the stopColorCycle call at the end, so the cycle just started keeps
            // running. Every other item falls through to that call.
            case R.id.cycle:    view.colorCycle();
                                return true;

            // pref is set before the preferences screen starts, so the next onResume reloads the
            // settings.
            case R.id.pref:     pref = true;
                                startActivity(new Intent(this, Preference.class));
                                break;

            case R.id.exit:     exit();
                                break;

            case R.id.color:    colorScreen();
                                break;


            case R.id.camera:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    // The same file name is reused for every capture. An old copy is deleted, or
                    // the images folder is created on first use. selectedPhotoPath keeps the URI
                    // for onActivityResult.
                    File images = new File(getFilesDir(), "images");
                    File file = new File(images, "default_image.jpg");

                    if (file.exists()) {
                        file.delete();
                    } else {
                        file.getParentFile().mkdirs();
                    }
                    // The authority string must match the one declared for this FileProvider.
                    selectedPhotoPath = FileProvider.getUriForFile(KidsPaint.this, "mimetix.kdpaint.fileprovider", file);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, selectedPhotoPath);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    startActivityForResult(intent, REQUEST_CAMERA);
                } else {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // onActivityResult decodes this fixed file after a capture and then deletes
                    // it.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "camera.jpg")));
                    startActivityForResult(intent, REQUEST_CAMERA);
                }

                break;


            case R.id.album:
                // Lets the user pick any image. The chosen URI arrives as the result's data in
                // onActivityResult.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_ALBUM);
                break;

        }

        view.stopColorCycle();
        return true;
    }

    //--------------------------------------------------------------------------
    // Save the current drawing in the media store.
    //--------------------------------------------------------------------------
    private void drawBitmap()
    {
        if (bitmap == null)
        {
            // The bitmap uses the display width and the view's height at the time of the first
            // save or share, and is then reused. At 4 bytes per pixel, 1080 x 1800 takes about 7.8
            // MB.
            bitmap = Bitmap.createBitmap(width, view.getHeight(), Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
        }

        // Render drawing into the bitmap.
        view.draw(canvas);
    }

    private void save()
    {
        // Grab the current drawing.
        drawBitmap();

        // Insert the drawing into the media store.
        try
        {
            // insertImage returns the new entry's URI string, or null if the insert failed. A null
            // result and an exception both show the disk error toast.
            String fileURL = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "KidsPaint", "Picture");
            if (fileURL != null)
                Toast.makeText(this, R.string.saved, Toast.LENGTH_LONG).show();
            else
                Toast.makeText(this, R.string.disk_error, Toast.LENGTH_LONG).show();
        } catch(Exception e)
        {
            Toast.makeText(this, R.string.disk_error, Toast.LENGTH_LONG).show();
        }
    }

    private void share()
    {
        // Grab the current drawing.
        drawBitmap();

        // Insert the drawing into the media store for SHARE.
        try
        {
            // Each share inserts a new media-store entry, then passes its content URI to a
            // chooser. A null result or an exception shows the error toast instead.
            String fileURL = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "KidsPaint", "Picture");
            if (fileURL != null)
            {
                Uri uri = Uri.parse(fileURL);

                Resources res = getResources();

                Intent i = new Intent(Intent.ACTION_SEND);
                i.putExtra(Intent.EXTRA_SUBJECT, res.getString(R.string.app_name));
                i.putExtra(Intent.EXTRA_TEXT, res.getString(R.string.message));
                i.putExtra(Intent.EXTRA_STREAM, uri);
                i.setType("image/jpeg");
                startActivity(Intent.createChooser(i, res.getString(R.string.share)));
            }
            else
                Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
        } catch(Exception e)
        {
            Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
        }
    }

    private void exit()
    {
        try
        {
            // showDialog is set before the dialog is built so shakes are ignored while it is open.
            // Cancel, back or outside-touch cancellation, and a build failure all reset it. OK
            // finishes the activity.
            showDialog = true;

            AlertDialog.Builder ad = new AlertDialog.Builder(this);

            ad.setTitle(android.R.string.dialog_alert_title);
            ad.setIcon(R.drawable.exit);
            ad.setMessage(getResources().getString(R.string.exit) + "?");

            ad.setPositiveButton(android.R.string.ok,
                                 new DialogInterface.OnClickListener()
                                 {
                                     public void onClick(DialogInterface dialog, int arg)
                                     {
                                         finish();
                                     }
                                 });


            ad.setNegativeButton(android.R.string.cancel,
                                 new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int arg)
                {
                    showDialog = false;
                }
            });

            ad.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialog)
                {
                    showDialog = false;
                }
            });

            // show() returns the dialog, and it is kept for onPause.
            dialog = ad.show();
        } catch (Exception e) {
            showDialog = false;
        }
    }

    //--------------------------------------------------------------------------
    // Display the contents of the picked image/photo in KidsPaint.
    //--------------------------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        BitmapFactory.Options options;
        
        Uri uri;
        File file;
        InputStream iStream;
        Bitmap bitmap;
        int orientation;
        
        switch (requestCode) {
            case REQUEST_CAMERA:

                // Only a RESULT_OK capture is used. A cancelled capture leaves the drawing as it
                // was.
                if (resultCode == RESULT_OK) {
                    try {
                        //Android Version >= 24
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            options = new BitmapFactory.Options();

                            iStream = getContentResolver().openInputStream(selectedPhotoPath);

                            // available() is the stream's estimate of readable bytes. Under
                            // 1,000,000 the image is decoded at full size. Otherwise inSampleSize
                            // 2 halves each side, so 4000x3000 decodes to 2000x1500, a quarter of
                            // the pixels.
                            if(iStream.available() < 1000000) {
                                options.inSampleSize = 1;
                            } else {
                                options.inSampleSize = 2;
                            }

                            view.setPicture(BitmapFactory.decodeStream(iStream, null, options));
                            iStream.close();
                        } else {
                            // Before API 24 the fixed external file is decoded at full size and
                            // then deleted, so the next capture starts without it.
                            file = new File(Environment.getExternalStorageDirectory(), "camera.jpg");
                            view.setPicture(BitmapFactory.decodeFile(file.toString()));
                            file.delete();
                        }
                    } catch(Exception e) {
                        Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
                    }
                }

                break;

            case REQUEST_ALBUM:

                // A null result intent or an unreadable URI throws inside this try and only shows
                // a toast.
                try {
                    if (resultCode == RESULT_OK) {
                        options = new BitmapFactory.Options();

                        uri = data.getData();
                        // The URI is opened twice. getOrientation reads EXIF from the first
                        // stream, and decoding needs a fresh stream that starts at byte zero.
                        iStream = getContentResolver().openInputStream(uri);
                        orientation = getOrientation(iStream);
                        iStream.close();

                        iStream = getContentResolver().openInputStream(uri);
                        if(iStream.available() < 1000000) {
                            options.inSampleSize = 1;
                        } else {
                            options.inSampleSize = 2;
                        }

                        bitmap = BitmapFactory.decodeStream(iStream, null, options);
                        iStream.close();

                        // The EXIF rotation is applied to a new bitmap with filtering on. For
                        // example, a stored 4000x3000 image tagged 90 degrees becomes 3000x4000.
                        if(orientation != 0) {
                            Matrix matrix = new Matrix();
                            matrix.postRotate(orientation);
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        }

                        view.setPicture(bitmap);
                    }
                }catch(Exception e) {
                    Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
                }

                break;
        }
    }

    //--------------------------------------------------------------------------
    // Erase the current drawing.
    //--------------------------------------------------------------------------
    public void eraseDrawing()
    {
        // Stops cycling, then either clears at once or shows a three-way dialog. OK calls
        // view.clear, the neutral button fills with the background color, and cancel does nothing.
        // Every exit resets showDialog.
        view.stopColorCycle();

        if (Preference.confirmClear(this) == false)
            view.clear();
        else try
        {
            showDialog = true;
            AlertDialog.Builder ad = new AlertDialog.Builder(this);

            ad.setTitle(android.R.string.dialog_alert_title);
            ad.setIcon(R.drawable.clear);
            ad.setMessage(getResources().getString(R.string.erase) + "?");

            ad.setPositiveButton(android.R.string.ok,
                                 new DialogInterface.OnClickListener()
                                 {
                                     public void onClick(DialogInterface dialog, int arg)
                                     {
                                        view.clear();
                                        showDialog = false;
                                     }
                                 });

            ad.setNeutralButton(R.string.clear,
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int arg)
                                    {
                                        view.clearScreen(bgcolor);
                                        showDialog = false;
                                    }
                                });

            ad.setNegativeButton(android.R.string.cancel,
                                 new DialogInterface.OnClickListener()
                                 {
                                     public void onClick(DialogInterface dialog, int arg)
                                     {
                                         showDialog = false;
                                     }
                                 });

            ad.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialog)
                {
                    showDialog = false;
                }
            });

            dialog = ad.show();
        } catch (Exception e) {
            showDialog = false;
        }
    }

    /**
     * Shake, the CALL key and onSensorChanged end up here. It works like eraseDrawing but offers
     * only OK and cancel, and OK fills the screen with the background color.
     */
    public void clearScreen()
    {
        view.stopColorCycle();

        if (Preference.confirmClear(this) == false)
            view.clearScreen(bgcolor);
        else try
        {
            showDialog = true;
            AlertDialog.Builder ad = new AlertDialog.Builder(this);

            ad.setTitle(android.R.string.dialog_alert_title);
            ad.setIcon(R.drawable.clear);
            ad.setMessage(getResources().getString(R.string.clear) + "?");

            ad.setPositiveButton(android.R.string.ok,
                                 new DialogInterface.OnClickListener()
                                 {
                                     public void onClick(DialogInterface dialog, int arg)
                                     {
                                         view.clearScreen(bgcolor);
                                         showDialog = false;
                                     }
                                 });


            ad.setNegativeButton(android.R.string.cancel,
                                 new DialogInterface.OnClickListener()
                                 {
                                     public void onClick(DialogInterface dialog, int arg)
                                     {
                                         showDialog = false;
                                     }
                                 });

            ad.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialog)
                {
                    showDialog = false;
                }
            });

            dialog = ad.show();
        } catch (Exception e) {
            showDialog = false;
        }
    }

    /**
     * mode 0, 1 or 2 selects a vertical, horizontal or radial gradient. Keeping each channel in
     * 0..127 makes both colors come from the darker half of the range.
     */
    public void colorScreen()
    {
        int mode = rnd.nextInt(3);
        int color1 = Color.rgb(rnd.nextInt(128), rnd.nextInt(128), rnd.nextInt(128));
        int color2 = Color.rgb(rnd.nextInt(128), rnd.nextInt(128), rnd.nextInt(128));

        if (mode == 0)
            view.setVerticalGradient(color1, color2);
        else if (mode == 1)
            view.setHorizontalGradient(color1, color2);
        else
            view.setRadialGradient(color1, color2);
    }

    /**
     * The toast shows the logo image instead of text and is centered, with its default offsets
     * halved.
     */
    public void showLogo(int time)
    {
        Toast tst = Toast.makeText(this, R.string.app_name, time);
        ImageView iview = new ImageView (this);
        iview.setImageResource(R.drawable.logo);
        tst.setView(iview);
        tst.setGravity(Gravity.CENTER, tst.getXOffset()/2, tst.getYOffset()/2);
        tst.show();
    }

    /**
     * Turns the EXIF orientation tag into the clockwise degrees needed to show the image upright.
     * A missing tag defaults to normal, and flips or any other value give 0. A read failure is
     * logged and also gives 0. The stream is left open for the caller to close.
     */
    public int getOrientation(InputStream in) {
        ExifInterface exif;
        int exifOrientation;
        int exifDegree = 0;

        try {
            exif = new ExifInterface(in);
            exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (exifOrientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    exifDegree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    exifDegree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    exifDegree = 270;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return exifDegree;
    }

    /**
     * On API 23 and later, without write-storage permission, the system prompt is shown and the
     * action waits for onRequestPermissionsResult with the same code. With the permission, or
     * below API 23 where permissions are granted at install, the action runs now. Any code other
     * than the two known ones does nothing.
     */
    public void requestPermission(Context context, int permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permission);
            } else {
                if (permission == PERMISSION_SAVE)
                    save();
                else if (permission == PERMISSION_SHARE)
                    share();
            }
        } else {
            if (permission == PERMISSION_SAVE)
                save();
            else if (permission == PERMISSION_SHARE)
                share();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array means the request was interrupted, and it is handled like a
        // denial with an error toast. Codes this activity did not issue go to the superclass.
        switch (requestCode) {
            case PERMISSION_SAVE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    save();
                } else {
                    String msg = getResources().getString(R.string.error);
                    Toast.makeText(KidsPaint.this, msg, Toast.LENGTH_SHORT).show();
                }
                break;
            case PERMISSION_SHARE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    share();
                } else {
                    String msg = getResources().getString(R.string.error);
                    Toast.makeText(KidsPaint.this, msg, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }

    }
}
