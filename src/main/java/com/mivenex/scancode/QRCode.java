package com.mivenex.scancode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

/** QR code bitmaps (zxing). */
public class QRCode {
	/**
	 * content in a width x height bitmap; charset e.g. "UTF-8", errorCorrection "L" "M" "Q" "H",
	 * margin the quiet zone in modules ("" leaves zxing's default). Null on empty content or a
	 * bad size.
	 */
	public static Bitmap createQRCodeBitmap(String content, int width, int height, String charset,
			String errorCorrection, String margin, int colorBlack, int colorWhite) {
		// Encoding failures, such as content too long for a QR code, also end in null through the
		// catch.
		if (content == null || content.isEmpty() || width <= 0 || height <= 0)
			return null;
		try {
			Map<EncodeHintType, Object> hints = new HashMap<>();
			if (charset != null && !charset.isEmpty())
				hints.put(EncodeHintType.CHARACTER_SET, charset);
			if (errorCorrection != null && !errorCorrection.isEmpty())
				hints.put(EncodeHintType.ERROR_CORRECTION, errorCorrection);
			if (margin != null && !margin.isEmpty())
				hints.put(EncodeHintType.MARGIN, margin);
			BitMatrix m = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
			// One int per pixel: 500 x 500 takes 250000 ints, about 1 MB.
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++)
					pixels[y * width + x] = m.get(x, y) ? colorBlack : colorWhite;
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// The same with logo drawn in the middle, logoPercent (0..1) of the code's width wide.
	public static Bitmap createQRCodeBitmap(String content, int width, int height, String charset,
			String errorCorrection, String margin, int colorBlack, int colorWhite, Bitmap logo, float logoPercent) {
		Bitmap qr = createQRCodeBitmap(content, width, height, charset, errorCorrection, margin, colorBlack, colorWhite);
		// A missing logo or a percent outside (0, 1] returns the plain code, not null.
		if (qr == null || logo == null || logoPercent <= 0 || logoPercent > 1)
			return qr;
		int lw = (int) (width * logoPercent);
		// Keeps the logo's aspect: a 400 px code at 0.2 gives 80 px, so a 100x50 logo is drawn
		// 80x40. A zero-width logo is drawn square.
		int lh = logo.getWidth() > 0 ? lw * logo.getHeight() / logo.getWidth() : lw;
		Canvas canvas = new Canvas(qr);
		int left = (width - lw) / 2, top = (height - lh) / 2;
		// The logo hides modules; a higher errorCorrection leaves more of them recoverable.
		canvas.drawBitmap(logo, null, new Rect(left, top, left + lw, top + lh), null);
		return qr;
	}
}
