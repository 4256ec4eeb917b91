/*
 * Robolectric check that ResultActivity shows what it is started with: the result text, the PNG
 * bytes decoded into the image, and the width and height extras applied to the image's layout
 * params.
 */
package com.pelrinix.zxing.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {
    @Test
    public void showsResultTextImageAndSize() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 4x4 PNG gives barcode_bitmap valid image bytes. Because 120x80 differs from 4x4,
        // the layout checks below prove the size comes from the extras and not from the bitmap.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Intent it = new Intent().putExtra("result", "IM123").putExtra("width", 120).putExtra("height", 80)
                .putExtra("barcode_bitmap", png.toByteArray());
        ResultActivity a = Robolectric.buildActivity(ResultActivity.class, it).setup().get();
        assertEquals("IM123", a.resultText.getText().toString());
        assertEquals(120, a.resultImage.getLayoutParams().width);
        assertEquals(80, a.resultImage.getLayoutParams().height);
        assertNotNull(a.resultImage.getDrawable());
    }
}
