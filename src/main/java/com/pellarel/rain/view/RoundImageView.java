/*
 * Draws the drawable centre-cropped through a BitmapShader, filling a centred circle when type is
 * TYPE_CIRCLE and the whole view as a rounded rectangle for any other type. Each onDraw gets a
 * bitmap from toBitmap, builds a scale-and-centre matrix for the shader and fills the shape with
 * the shared paint.
 */
package com.pellarel.rain.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import com.pellarel.smallraindrops.again.R;

/**
 * An ImageView drawing its picture as a circle (type circle, the default) or as a rectangle with
 * rounded corners of borderRadius (type round), filling the view (centre crop). Used for avatars.
 */
public class RoundImageView extends ImageView {

	private static final int TYPE_CIRCLE = 0;

	private int type = TYPE_CIRCLE;
	private int borderRadius;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix matrix = new Matrix();
	private final RectF rect = new RectF();

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		int defaultRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
				context.getResources().getDisplayMetrics());
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundImageView);
		// Defaults to 10dp, in pixels for this screen, when the layout sets no radius.
		borderRadius = a.getDimensionPixelSize(R.styleable.RoundImageView_borderRadius, defaultRadius);
		type = a.getInt(R.styleable.RoundImageView_type, TYPE_CIRCLE);
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		int w = getWidth(), h = getHeight();
		// Nothing is drawn until the view has a size and a drawable.
		if (drawable == null || w <= 0 || h <= 0) {
			return;
		}
		Bitmap bitmap = toBitmap(drawable, w, h);
		if (bitmap == null) {
			return;
		}
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		float size = type == TYPE_CIRCLE ? Math.min(w, h) : 0;
		// Circle: the bitmap's shorter side becomes the diameter, so a 200x100 view with a 400x300
		// bitmap gives scale 100/300 and a 133x100 picture. Other types cover the view: max(0.5,
		// 0.33) = 0.5 makes it 200x150.
		float scale = type == TYPE_CIRCLE
				? size / Math.min(bitmap.getWidth(), bitmap.getHeight())
				: Math.max(w * 1f / bitmap.getWidth(), h * 1f / bitmap.getHeight());
		matrix.setScale(scale, scale);
		// Centres the scaled bitmap; in the 200x150 case ty = (100 - 150) / 2 = -25 crops 25 px
		// top and bottom.
		matrix.postTranslate((w - bitmap.getWidth() * scale) / 2, (h - bitmap.getHeight() * scale) / 2);
		shader.setLocalMatrix(matrix);
		paint.setShader(shader);
		if (type == TYPE_CIRCLE) {
			canvas.drawCircle(w / 2f, h / 2f, size / 2, paint);
		} else {
			rect.set(0, 0, w, h);
			canvas.drawRoundRect(rect, borderRadius, borderRadius, paint);
		}
	}

	/**
	 * A BitmapDrawable's own bitmap is used; another drawable is rendered into a new ARGB bitmap
	 * at its intrinsic size, or the view's size on an axis where it reports none.
	 */
	private static Bitmap toBitmap(Drawable drawable, int w, int h) {
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		int dw = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : w;
		int dh = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : h;
		Bitmap bitmap = Bitmap.createBitmap(dw, dh, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, dw, dh);
		drawable.draw(canvas);
		return bitmap;
	}
}
