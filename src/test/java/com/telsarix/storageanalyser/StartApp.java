/*
 * Starts Main inside Robolectric the way a launcher would and dumps what the user would see. After
 * setup it drains the main looper and prints every visible, non-empty text of the window. If a
 * dialog is showing, it prints that dialog's texts too and makes it the view to capture. The
 * chosen view is drawn into a bitmap with native graphics and written as a PNG under target.
 */
package com.telsarix.storageanalyser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telsarix.storageanalyser.ui.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (README): launches Main as a launcher would, prints the texts on the screen and in a
 * shown dialog, and saves the screen to target/start.png. Run with mvn test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Runs posted work, such as the start check's dialog, before anything is read.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== Screen");
		printTexts(main.getWindow().getDecorView());
		View screen = main.getWindow().getDecorView();
		// A showing dialog covers the screen, so it replaces the window as the view that is saved.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== Dialog");
			printTexts(dialog.getWindow().getDecorView());
			screen = dialog.getWindow().getDecorView();
		}
		save(screen, new File("target/start.png"));
		System.out.println("== Saved target/start.png");
	}

	static void printTexts(View view) {
		// An invisible or gone view hides its whole subtree, so the recursion stops there.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Empty texts are skipped, so the output holds only lines a user can read.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}

	static void save(View view, File file) throws Exception {
		// A view that was never laid out has zero size; clamping to at least 1x1 pixel keeps
		// createBitmap from rejecting the dimensions.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
