/*
 * Takes one photo through the system camera into a cache file, rescales it and posts it to the
 * configured interface, showing the server's answer in a status line. onViewCreated starts
 * takePhoto at once and the button starts it again; takePhoto either opens the camera or asks for
 * the permission through MainActivity, whose answer arrives outside this class. The camera writes
 * photo.jpg, and onActivityResult reads, scales and overwrites that same file before uploading it,
 * so each shot replaces the last.
 */
package com.drarorio.android.blu;

import android.Manifest;
import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

/**
 * Photo upload screen: takes a photo with the camera app (after the camera permission), scales it
 * by "scale" and uploads it as multipart field "file" to its interface; shows the server's answer.
 */
public class FragmentAdd2photo extends BottomSheetDialogFragment {
    private GlobalMethods globalMethods = new GlobalMethods();
    /**
     * The ViewModel is fetched from MainActivity's instance when the fragment is constructed, so
     * that activity must exist first; its progress bar is shared with the other screens.
     */
    private GlobalViewModel globalViewModel = ViewModelProviders.of(MainActivity.getMainActivityInstance()).get(GlobalViewModel.class);
    private String headerTextButtonRight;
    private String headerTitle;
    private String interfaceLink;
    private String interfaceParameter;
    private String scale;
    private ImageView imageView;
    private TextView textViewStatus;
    // set by MainActivity.onRequestPermissionsResult when the camera permission is denied
    public boolean permissionDenied = false;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Without arguments every field stays null; a null scale later means factor 1.
        Bundle arguments = getArguments();
        if (arguments != null) {
            this.interfaceLink = arguments.getString("interface");
            this.interfaceParameter = arguments.getString("interface_parameter");
            this.headerTitle = arguments.getString("header_title");
            this.headerTextButtonRight = arguments.getString("header_textbutton_right");
            this.scale = arguments.getString("scale");
        }
        return layoutInflater.inflate(R.layout.fragment_add2photo, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        this.imageView = view.findViewById(R.id.add2photo_image);
        this.textViewStatus = view.findViewById(R.id.add2photo_status);
        view.findViewById(R.id.add2photo_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentAdd2photo.this.takePhoto();
            }
        });
        this.globalMethods.setHeaderTitleAndButton(this.headerTitle, this.headerTextButtonRight);
        this.globalViewModel.getProgressBar().setVisibility(View.GONE);
        // Called right away so the camera opens as soon as the sheet is shown.
        takePhoto();
    }

    @Override
    public void onResume() {
        super.onResume();
        // the permission dialog pauses and resumes this fragment
        if (this.permissionDenied) {
            this.textViewStatus.setText("Ohne Zugriff auf die Kamera kann kein Foto aufgenommen werden.");
        }
    }

    private void takePhoto() {
        if (ContextCompat.checkSelfPermission(MainActivity.getMainActivityInstance(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            // MainActivity.onRequestPermissionsResult ruft openCamera auf oder setzt permissionDenied
            this.permissionDenied = false;
            // Request code 1; since the request is made on the activity, its answer goes to the
            // activity, not to this fragment.
            ActivityCompat.requestPermissions(MainActivity.getMainActivityInstance(), new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    // res/xml/file_paths.xml: cache-path "photos"
    private File getPhotoFile() {
        // Always the same file name, so a new shot overwrites the previous one; mkdirs returns
        // false for an existing directory, which is ignored.
        File directory = new File(Objects.requireNonNull(getContext()).getCacheDir(), "photos");
        directory.mkdirs();
        return new File(directory, "photo.jpg");
    }

    public void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The authority string must equal the FileProvider authority declared in the manifest, or
        // getUriForFile throws.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(Objects.requireNonNull(getContext()), "com.drarorio.android.blu.fileProvider", getPhotoFile()));
        // The write grant lets the camera app store its picture at the content URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera returns RESULT_CANCELED, leaving the preview and any earlier file
        // untouched.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        File photoFile = getPhotoFile();
        Bitmap bitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
        // Example: scale "0.5" turns a 4000×3000 photo into 2000×1500; a null or empty scale keeps
        // the size, and a non-numeric one makes parseFloat throw.
        float factor = (this.scale == null || this.scale.equals("")) ? 1 : Float.parseFloat(this.scale);
        // The last argument turns on filtering while scaling.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * factor), Math.round(bitmap.getHeight() * factor), true);
        RequestParams requestParams = new RequestParams();
        try {
            // The scaled JPEG at quality 90 overwrites the camera's file, and that file is what
            // goes up as the multipart part "file".
            FileOutputStream fileOutputStream = new FileOutputStream(photoFile);
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
            fileOutputStream.close();
            requestParams.put("file", photoFile, "image/jpeg");
        } catch (IOException e) {
            e.printStackTrace();
            this.textViewStatus.setText(e.getMessage());
            return;
        }
        // The preview changes only once the file is written, so an IOException leaves the old
        // picture and shows the message instead.
        this.imageView.setImageBitmap(scaledBitmap);
        this.globalViewModel.getProgressBar().setVisibility(View.VISIBLE);
        // post (anders als get) kodiert keine Leerzeichen, z.B. im Gerätenamen (cbd)
        String url = (this.interfaceLink + this.globalMethods.getInterfaceParameterString(this.interfaceParameter)).replace(" ", "%20");
        new AsyncHttpClient().post(url, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The body is decoded with the platform default charset and shown as is.
                FragmentAdd2photo.this.textViewStatus.setText(new String(responseBody));
                FragmentAdd2photo.this.globalViewModel.getProgressBar().setVisibility(View.GONE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The status code is shown to the user; the progress bar is hidden on both
                // outcomes.
                FragmentAdd2photo.this.textViewStatus.setText("Das Foto konnte nicht hochgeladen werden (" + statusCode + ").");
                FragmentAdd2photo.this.globalViewModel.getProgressBar().setVisibility(View.GONE);
            }
        });
    }
}
