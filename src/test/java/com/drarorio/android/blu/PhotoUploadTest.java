/*
 * Drives a photo upload from the option menu through the stub backend. It denies the camera
 * permission first and checks the status text, then grants it and takes the capture intent. It
 * plays the camera app by writing a 200x100 JPEG, then waits for the upload answer and reads the
 * stored file back to check that it was halved.
 */
package com.drarorio.android.blu;

import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;

/** Photo upload from the option menu: camera permission denied and granted, photo, scaling, upload, answer. */
public class PhotoUploadTest extends AppTestBase {

    @Test
    public void asksForCameraThenScalesAndUploadsThePhoto() throws Exception {
        launchApp();
        activity.onToolbarOptionMenuClick(null);
        waitForRows("mo");
        clickRow("Upload photo");
        waitFor("photo screen", () -> model().getCurrentFragment() instanceof FragmentAdd2photo && model().getCurrentFragment().getView() != null);
        View photo = model().getCurrentFragment().getView();
        TextView status = photo.findViewById(R.id.add2photo_status);
        String[] camera = {CAMERA};
        assertArrayEquals(camera, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // -1 is PackageManager.PERMISSION_DENIED; the status text is checked only after a pause
        // and resume of the activity.
        activity.onRequestPermissionsResult(1, camera, new int[]{-1});
        controller.pause().resume();
        assertEquals("Ohne Zugriff auf die Kamera kann kein Foto aufgenommen werden.", status.getText().toString());

        photo.findViewById(R.id.add2photo_button).performClick();
        // The shadow application gets the grant before the result reports 0 (PERMISSION_GRANTED),
        // so a later permission check also sees it as granted.
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        activity.onRequestPermissionsResult(1, camera, new int[]{0});
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        assertEquals("content://com.drarorio.android.blu.fileProvider/photos/photo.jpg", String.valueOf(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));

        // what the camera app does: write its picture to EXTRA_OUTPUT (cache-path "photos") and answer RESULT_OK
        try (OutputStream out = new FileOutputStream(new File(activity.getCacheDir(), "photos/photo.jpg"))) {
            // 200x100 pixels is the source size that the final check expects to become 100x50.
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        // The status view shows the stub's raw JSON answer, such as
        // {"status":"ok","file":"...","size":N}, which is then parsed for the stored name.
        waitFor("upload answer", () -> status.getText().toString().contains("\"status\":\"ok\""));
        String stored = new JSONObject(status.getText().toString()).getString("file");
        // StubServer.upload stores under the same property and default, with a millisecond prefix,
        // so the name must be read from the answer.
        BufferedImage uploaded = ImageIO.read(new File(System.getProperty("stub.uploads", "target/stub-uploads"), stored));
        assertEquals("scaled by 0.5", "100x50", uploaded.getWidth() + "x" + uploaded.getHeight());
    }
}
