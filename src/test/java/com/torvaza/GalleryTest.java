/*
 * Tests the intruder-photo path from end to end. PhotoSaver writes a captured JPEG into the app's
 * photo folder, the main screen counts those photos, and ImageZoomActivity pages, rotates, zooms
 * and deletes them. NATIVE graphics mode gives real Bitmap encoding, decoding and Matrix values,
 * which the size and matrix assertions rely on.
 */
package com.torvaza;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.widget.TextView;

import com.torvaza.image.ImageCardView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.List;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest extends AppTestBase {

	/**
	 * Encodes a solid red bitmap of the given size as a JPEG at quality 90, so the saved file's
	 * width and height show whether the saver turned it.
	 */
	private static byte[] jpeg(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	@Test
	public void photoSaverStoresTheTurnedPhotoBesideNoMediaFile() throws Exception {
		// Rounded down to a whole second because the file name keeps only seconds, so a photo
		// taken in the same second still parses to at least this value.
		long before = System.currentTimeMillis() / 1000 * 1000;
		new PhotoSaver(app).onPictureTaken(jpeg(40, 20), null);
		List<File> photos = AdHelper.listCustomImages(app);
		assertEquals(1, photos.size());
		SimpleDateFormat named = new SimpleDateFormat("'Picture_'yyyyMMddHHmmss'.jpg'");
		named.setLenient(false);
		long taken = named.parse(photos.get(0).getName()).getTime();
		assertTrue(taken >= before && taken <= System.currentTimeMillis());
		assertTrue(new File(photos.get(0).getParentFile(), ".nomedia").exists());
		Bitmap saved = BitmapFactory.decodeFile(photos.get(0).getPath());
		// A 40x20 input saved as 20x40 shows the photo was turned a quarter turn.
		assertEquals(20, saved.getWidth());
		assertEquals(40, saved.getHeight());
	}

	/**
	 * Returns the nine values of the card's image matrix. After a quarter turn the scale appears
	 * in MSKEW_X instead of on the diagonal.
	 */
	private static float[] matrixOf(ImageCardView card) {
		float[] values = new float[9];
		card.getImageMatrix().getValues(values);
		return values;
	}

	@Test
	public void intruderCountOpensGalleryThatPagesRotatesZoomsAndDeletes() throws Exception {
		File dir = new File(app.getExternalFilesDir(null), "data/multilock");
		dir.mkdirs();
		File older = new File(dir, "Picture_1.jpg"), newer = new File(dir, "Picture_2.jpg");
		for (File file : new File[] {older, newer}) {
			FileOutputStream out = new FileOutputStream(file);
			out.write(jpeg(60, 30));
			out.close();
		}
		// Gives the older file an early modification time so the newer one comes first, and the
		// delete on page 0 below therefore removes Picture_2.jpg.
		older.setLastModified(1000000000000L);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("2", ((TextView) main.findViewById(R.id.txtIntruder)).getText().toString());
		click(main, R.id.layIntruder);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ImageZoomActivity.class.getName(), intent.getComponent().getClassName());

		ImageZoomActivity gallery = Robolectric.buildActivity(ImageZoomActivity.class, intent).setup().visible().get();
		shadowOf(getMainLooper()).idle();
		TextView count = (TextView) gallery.findViewById(R.id.txtNro);
		assertEquals("1/2", count.getText().toString());
		assertTrue(((TextView) gallery.findViewById(R.id.txtName)).getText().length() > 0);
		CustomViewPager pager = (CustomViewPager) gallery.findViewById(R.id.imagepager);
		pager.setCurrentItem(1, false);
		assertEquals("2/2", count.getText().toString());
		pager.setCurrentItem(0, false);
		assertEquals("1/2", count.getText().toString());

		// Pages are tagged with their position, boxed here as Integer 0.
		ImageCardView card = (ImageCardView) pager.findViewWithTag(0);
		Bitmap original = card.getDisplayBitmap().getBitmap();
		assertEquals(0, matrixOf(card)[Matrix.MSKEW_X], 0.001);
		click(gallery, R.id.btnRotateRight);
		// A right turn makes MSKEW_X negative. Two left turns from there leave one net left turn,
		// which makes it positive, and the same Bitmap object is still shown, so turning changes
		// only the matrix.
		assertTrue(matrixOf(card)[Matrix.MSKEW_X] < 0);
		click(gallery, R.id.btnRotateLeft);
		click(gallery, R.id.btnRotateLeft);
		assertTrue(matrixOf(card)[Matrix.MSKEW_X] > 0);
		assertSame(original, card.getDisplayBitmap().getBitmap());

		float fitted = Math.abs(matrixOf(card)[Matrix.MSKEW_X]);
		click(gallery, R.id.btnZoomIn);
		// One zoom-in multiplies the fitted scale by 1.5 and turns paging off. After two zoom-outs
		// the scale is back at exactly the fitted value and paging is on again.
		assertEquals(fitted * 1.5f, Math.abs(matrixOf(card)[Matrix.MSKEW_X]), 0.001);
		assertFalse(pager.getPagingEnabled());
		click(gallery, R.id.btnZoomOut);
		click(gallery, R.id.btnZoomOut);
		assertEquals(fitted, Math.abs(matrixOf(card)[Matrix.MSKEW_X]), 0.001);
		assertTrue(pager.getPagingEnabled());

		click(gallery, R.id.btnDelete);
		assertFalse(newer.exists());
		assertTrue(older.exists());
		assertEquals("1/1", count.getText().toString());
	}
}
