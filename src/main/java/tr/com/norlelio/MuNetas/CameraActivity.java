/*
 * Shows the camera preview full screen and saves a JPEG when takePicture is called, which outside
 * code does through self while this screen is resumed. The camera is opened in onResume and
 * released in onPause, and the preview surface arrives separately through the SurfaceHolder
 * callbacks. startPreview needs both, so whichever of onResume and surfaceCreated comes last is
 * the call that actually starts the preview.
 */
package tr.com.norlelio.MuNetas;

import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Full-screen camera preview; the tag's button takes a picture through self while it is in front.
 */
public class CameraActivity extends AppCompatActivity implements SurfaceHolder.Callback {

    /**
     * The open camera screen, null otherwise.
     */
    public static CameraActivity self;
    /**
     * Held only between onResume and onPause and null otherwise, which takePicture and
     * startPreview both check.
     */
    private Camera camera;
    private SurfaceHolder surfaceHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        surfaceHolder = ((SurfaceView) findViewById(R.id.camera_preview)).getHolder();
        surfaceHolder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Camera.open() returns null on a device without a back-facing camera, and the later null
        // checks cover that case too.
        camera = Camera.open();
        // Does nothing if the surface is not ready yet; surfaceCreated repeats the call once it
        // is.
        startPreview();
        self = this;
    }

    @Override
    protected void onPause() {
        // Cleared before the release, so a caller reaching this screen through self does not use a
        // camera that is being closed.
        self = null;
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    private void startPreview() {
        if (camera != null && surfaceHolder.getSurface() != null && surfaceHolder.getSurface().isValid()) {
            try {
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
            } catch (IOException e) {
                Log.e("Mu-Logs", "Camera preview failed", e);
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Takes a picture and saves the JPEG in the app's pictures folder under a time-stamped name.
     */
    public void takePicture() {
        if (camera == null) {
            return;
        }
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // The milliseconds in the name keep two pictures taken within the same second from
                // overwriting each other.
                File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                        "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.ENGLISH).format(new Date()) + ".jpg");
                try (FileOutputStream outputStream = new FileOutputStream(file)) {
                    outputStream.write(data);
                    Toast.makeText(getApplicationContext(), getString(R.string.picture_saved, file.getName()), Toast.LENGTH_SHORT).show();
                } catch (IOException e) {
                    Log.e("Mu-Logs", "Picture could not be saved", e);
                }
                // The platform stops the preview after a capture, so it is restarted here whether
                // or not the file was written.
                camera.startPreview();
            }
        });
    }
}
