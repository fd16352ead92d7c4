package com.elvetia.pult;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command (mvn test -Dtest=StartApp), not part of the test run: Robolectric
 * hosts the app as the launcher starts it, against the instrument stand-in, with the auto-connect
 * address a user saves in the Connection screen. Prints the main screen and saves it as a PNG.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase
{
	@Test
	public void start() throws Exception
	{
		MainActivity main = startConnected();
		long end = System.currentTimeMillis() + 4000;
		while (System.currentTimeMillis() < end)
		{
			idle();
			Thread.sleep(50);
		}
		View root = main.getWindow().getDecorView();
		System.out.println("Main screen: " + main.getSupportActionBar().getTitle());
		for (String text : texts(root))
		{
			if (!text.isEmpty())
				System.out.println("  " + text);
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png"))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/main-screen.png");
	}
}
