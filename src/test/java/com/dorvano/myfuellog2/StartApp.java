package com.dorvano.myfuellog2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.dorvano.myfuellog2.slides.MyIntro;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command (`mvn -B test-compile exec:exec@start`): starts the app in Robolectric as a user opens
 * it, from the launcher intent, and writes target/start-1-intro.png (the first screen) and target/start-2-main.png
 * (the main screen after the intro).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.startProviders();
        Host.launch();
        MyIntro intro = Host.nextActivity(MyIntro.class);
        png(intro.getWindow().getDecorView(), "target/start-1-intro.png");
        MainActivity main = Host.throughIntroFrom(intro);
        png(main.getWindow().getDecorView(), "target/start-2-main.png");
    }

    private static void png(View v, String path) throws Exception {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(new File(path))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + path);
    }
}
