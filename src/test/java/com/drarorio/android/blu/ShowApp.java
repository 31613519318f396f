package com.drarorio.android.blu;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (not part of the test run): starts the backend stand-in, launches MainActivity under
 * Robolectric, waits for the first tab, prints the screen's visible texts and writes target/screen.png.
 * Run: mvn test -Dtest=ShowApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowApp extends AppTestBase {

    @Test
    public void show() throws IOException {
        launch(new Intent(Intent.ACTION_MAIN));
        waitForRows("main_root");
        View screen = activity.getWindow().getDecorView();
        System.out.println("=== screen texts ===\n" + texts(screen) + "====================");
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to " + png.getAbsolutePath());
    }
}
