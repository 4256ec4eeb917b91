/*
 * Shows a scanned barcode result by reading the text, an encoded image and a target size from the
 * launching intent's extras. It then sizes the image view with fixed dp margins and fills both
 * views; without extras both views keep their layout defaults.
 */
package com.pelrinix.zxing.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendelor.childmanager.R;

public class ResultActivity extends Activity {

    public ImageView resultImage;
    public TextView resultText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);
        Bundle bundle = this.getIntent().getExtras();

        resultImage = findViewById(R.id.result_image);
        resultText = findViewById(R.id.result_text);

        if (bundle != null) {
            // A missing width or height key yields 0 from getInt, which gives a zero-sized image
            // area.
            int width = bundle.getInt("width");
            int height = bundle.getInt("height");
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);

            // Margins are given in dp and converted to pixels, so at a density of 2.0 the top
            // margin is 60 px and each side margin is 40 px.
            layoutParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            layoutParams.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            layoutParams.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            resultImage.setLayoutParams(layoutParams);

            String barcodeString = bundle.getString("result");
            resultText.setText(barcodeString);
            byte[] barcodeBytes = bundle.getByteArray("barcode_bitmap");
            Bitmap barcodeBmp = null;
            // With no image bytes the bitmap stays null and the view is cleared; otherwise the
            // decoded image is copied into a mutable RGB_565 bitmap.
            if (null != barcodeBytes) {
                barcodeBmp = BitmapFactory.decodeByteArray(barcodeBytes, 0, barcodeBytes.length, null).copy(Bitmap.Config.RGB_565, true);
            }
            resultImage.setImageBitmap(barcodeBmp);
        }


    }
}
