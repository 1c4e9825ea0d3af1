/*
 * Shows the image view's picture as a circle, or as a rectangle with corners of cornerRadius.
 * onDraw turns the drawable into a bitmap, falling back to one decoded from android:src when there
 * is no drawable. It resizes that bitmap to the content area inside the padding. It then masks the
 * bitmap by drawing the shape into a new ARGB bitmap and the image over it with SRC_IN.
 * Measurement takes the sizes straight from the parent's specs.
 */
package com.gartebex.parent.jtjy_app_parent.MyView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.gartebex.parent.jtjy_app_parent.R;

/**
 * 自定义图片 支持圆形与圆角
 */

public class MyRoundImageView extends AppCompatImageView {
    /**
     * Decoded once in the constructor and used only when the view has no drawable.
     */
    private Bitmap defaultBitmap = null;
    private Paint paint;
    private Paint borderPaint;

    private float cornerRadius; // 圆角半径
    private boolean circle; // 是否显示为圆形，如果为圆形则设置的corner无效

    public MyRoundImageView(Context context) {
        this(context, null);
    }

    /**
     * 使用customImageViewStyle样式作为默认样式
     */
    public MyRoundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.customImageViewStyle);
    }

    /**
     * 只有最后一个才是真正使用到defStyle的代码，前面的都是以该形式一直传过来的而已
     */
    public MyRoundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The styleable entries are read by position, so the dimension at index 1 becomes
        // cornerRadius and the boolean at index 0 becomes circle; a change to the styleable's
        // attribute list can shift these positions.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyRoundImageView, defStyle, 0);
        cornerRadius = a.getDimension(1, 0f);
        circle = a.getBoolean(0, false);


        // 设置默认的背景图片
        int bg = attrs == null ? 0 : attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);
        if (bg != 0) {
            defaultBitmap = BitmapFactory.decodeResource(getResources(), bg);
        }
        a.recycle();

        paint = new Paint();
        paint.setAntiAlias(true); // 设置抗锯齿
        borderPaint = new Paint();
        borderPaint.setAntiAlias(true); // 设置抗锯齿
    }

    @Override
    public void onDraw(Canvas canvas) {
        int leftPadding = getPaddingLeft();
        int rightPadding = getPaddingRight();
        int topPadding = getPaddingTop();
        int bottomPadding = getPaddingBottom();

        int width = getWidth() - leftPadding - rightPadding;
        int height = getHeight() - topPadding - bottomPadding;

        Bitmap image = getBitmapFromDrawable(getDrawable());
        // Without a bitmap nothing is drawn; super.onDraw is never called, so the view shows only
        // the processed bitmap.
        if (image == null) {
            return;
        }
        // The circle path scales without distortion and centres the result, while the rectangle
        // path stretches the image to exactly the content size.
        if (circle) {
            // 如果支持圆形图片，则先缩放图片，再裁剪成圆形显示
            image = cropBitmap(image, width, height);
            image = circleImage(image, width, height);
        } else {
            // 如果支持圆角矩形图片，则缩小图片显示后，再裁剪成圆角
            image = scaleBitmap(image, width, height);
            image = roundRectImage(image, width, height);
        }

        // The result covers only the content area, so it is placed at the padding offset.
        canvas.drawBitmap(image, getPaddingLeft(), getPaddingTop(), null);
    }

    /**
     * @param width  图片宽度
     * @param height 图片高度
     */
    private Bitmap roundRectImage(Bitmap bitmap, int width, int height) {
        Paint paint = new Paint();
        paint.setAntiAlias(true); // 设置抗锯齿

        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        canvas.drawRoundRect(new RectF(0, 0, width, height), cornerRadius, cornerRadius, paint);

        // SRC_IN keeps the image's pixels only where the shape already has alpha, clipping it to
        // the rounded rectangle.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return output;
    }

    /**
     * @param width  图片宽度
     * @param height 图片高度
     */
    private Bitmap circleImage(Bitmap bitmap, int width, int height) {
        Paint paint = new Paint();
        paint.setAntiAlias(true); // 设置抗锯齿

        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // The radius is half the shorter side, e.g. a 200 × 100 area gives radius 50 centred at
        // (100, 50).
        canvas.drawCircle(width / 2, height / 2, Math.min(width, height) / 2,
                paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The image is centred by half the size difference; a larger image gets negative offsets
        // and its edges fall outside the circle.
        canvas.drawBitmap(bitmap, (width - bitmap.getWidth()) / 2, (height - bitmap.getHeight()) / 2, paint);
        return output;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec sizes are used whatever their mode, so the view takes the size the parent
        // offers.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height); // 指定为自定义控件宽度
    }

    /**
     * 从Drawable对象中获取Bitmap
     */
    private Bitmap getBitmapFromDrawable(Drawable drawable) {
        Bitmap b = null;
        if (drawable == null) {
            if (defaultBitmap != null) {
                b = defaultBitmap;
            }
        } else if (drawable instanceof BitmapDrawable) {
            b = ((BitmapDrawable) drawable).getBitmap();
        } else {
            // Drawables that are not bitmaps are rendered at their intrinsic size, or at the content size when they have none.
            int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : getWidth() - getPaddingLeft() - getPaddingRight();
            int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : getHeight() - getPaddingTop() - getPaddingBottom();
            b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(b);
            // Bounds equal the new bitmap, so the drawable fills it.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        return b;
    }

    /**
     * 按新的宽高缩放图片
     *
     * @param newWidth    缩小时指定的宽度
     * @param newHeight   缩小时指定的高度
     */
    private Bitmap scaleBitmap(Bitmap imageBitmap, int newWidth, int newHeight) {
        int oldWidth = imageBitmap.getWidth();
        int oldHeight = imageBitmap.getHeight();
        Matrix matrix = new Matrix();
        // Width and height scale independently, so the aspect ratio is not kept: 400 × 200 into
        // 100 × 100 scales by 0.25 and 0.5.
        matrix.postScale((float) newWidth / (float) oldWidth, (float) newHeight / (float) oldHeight);
        return Bitmap.createBitmap(imageBitmap, 0, 0, oldWidth, oldHeight, matrix, true);
    }

    /**
     * 按新的宽高等比缩放图片
     *
     * @param newWidth  指定的宽度
     * @param newHeight 指定的高度
     */
    private Bitmap cropBitmap(Bitmap bmp, int newWidth, int newHeight) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int widthy = (newWidth - w) / 2;
        int heighty = (newHeight - h) / 2;
        Bitmap bmpInner;
        // The halved difference is an integer, so the copy needs the target to be at least 2 px
        // larger on both sides; a 50 × 50 image in 100 × 100 stays 50 × 50 and is not enlarged.
        if (widthy > 0 && heighty > 0) { // 如果目标宽和高都大于原始宽高，则直接复制原始图片
            bmpInner = Bitmap.createBitmap(bmp, 0, 0, w, h, null, true);
        } else { // 否则按照较长边等比缩放
            // The longer side is fitted and the other follows: 400 × 200 into 100 × 100 uses 100 /
            // 400 = 0.25 and gives 100 × 50; a square source uses the height.
            float ratio = w > h ? (float) newWidth / w : (float) newHeight / h;
            Matrix m = new Matrix();
            m.postScale(ratio, ratio);
            bmpInner = Bitmap.createBitmap(bmp, 0, 0, w, h, m, true);
        }
        return bmpInner;
    }
}
