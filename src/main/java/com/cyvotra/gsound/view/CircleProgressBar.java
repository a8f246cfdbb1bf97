/*
 * Draws a ring-shaped progress gauge that opens at the bottom, with a sweep-gradient progress arc,
 * a centred value label and an optional draggable handle image. onDraw derives the arc geometry
 * from the view width on every pass and records the handle's angle in currAngle.
 * dispatchTouchEvent uses that angle to decide whether a press grabbed the handle, then turns each
 * drag position into an angle and a progress value. Drag progress is reported to the
 * OnProgressChangeListener, while setProgress clamps values set from code and schedules a redraw.
 * All geometry uses width / 2 as both centre coordinates, so the view is drawn as if square.
 */
package com.cyvotra.gsound.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.dps.gsound.R;
import com.cyvotra.gsound.utils.LogUtil;

public class CircleProgressBar extends View {
    private Paint ringPaint;
    private Paint progressPaint;
    private Paint textPaint;
    private int roundColor;
    private int roundProgressColor;
    private int textColor;
    private float textSize;
    private float roundWidth;
    /**
     * Progress runs from 0 to max; setProgress and dragging both keep currProgress within that
     * range.
     */
    private int max;
    private int currProgress;

    private boolean textIsDisplayable;
    private int style;

    public static final int STROKE = 0;
    public static final int FILL = 1;
    /**
     * Optional handle bitmap from the roundHandleImage attribute; when present the arc is inset by
     * padding so the handle fits inside the view.
     */
    private Bitmap controlImage;
    private int radius;

    private SweepGradient sweepGradient = null;
    private Resources rs = getResources();
    /**
     * Gradient stops for the progress arc, spaced a quarter turn apart from the arc's start.
     */
    private int[] colors = {
            rs.getColor(R.color.progress1),
            rs.getColor(R.color.progress2),
            rs.getColor(R.color.progress3),
            rs.getColor(R.color.progress4)
    };
    private float[] positions = {0, 0.25f, 0.5f, 0.75f};

    private String roundText = "";
    /**
     * Lifts the label 15 px above the true vertical centre.
     */
    private int textCentreOffset = 15;
    private float textHeight = 0;
    private final int CIRCLE_TOUCH_DIS = dp2px(25);
    /**
     * The arc starts at 180 − 57 = 123° and sweeps 57 × 2 + 180 = 294° clockwise to 57°, leaving a
     * 66° gap centred on straight down, since canvas angles grow clockwise from 3 o'clock.
     */
    private int startAngle = 57;
    /**
     * Handle angle in canvas degrees, set by each onDraw; it stays -1 until the first draw, so
     * hit-testing before then aims at that angle.
     */
    private float currAngle = -1;
    private OnProgressChangeListener progressChangeListener;
    private boolean mIsHandle = false;
    private float padding = 0;

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setOnProgressChangeListener(OnProgressChangeListener progressChangeListener) {
        this.progressChangeListener = progressChangeListener;
    }

    /**
     * 获得自定义的样式属性
     */
    public CircleProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ringPaint = new Paint();
        progressPaint = new Paint();
        textPaint = new Paint();

        // Colours, sizes and max fall back to the literal defaults given here when an attribute is
        // absent.
        TypedArray mTypedArray = context.obtainStyledAttributes(attrs,
                R.styleable.RoundProgressBar);

        //获取自定义属性和默认值
        roundColor = mTypedArray.getColor(R.styleable.RoundProgressBar_roundColor, Color.RED);
        roundProgressColor = mTypedArray.getColor(R.styleable.RoundProgressBar_roundProgressColor,
                Color.BLUE);
        textColor = mTypedArray.getColor(R.styleable.RoundProgressBar_roundTextColor, Color.GREEN);
        textSize = mTypedArray.getDimension(R.styleable.RoundProgressBar_roundTextSize, 15);
        roundWidth = mTypedArray.getDimension(R.styleable.RoundProgressBar_roundWidth, 5);
        max = mTypedArray.getInteger(R.styleable.RoundProgressBar_roundMax, 100);
        textIsDisplayable = mTypedArray.getBoolean(R.styleable.RoundProgressBar_roundTextIsDisplayable,
                true);
        style = mTypedArray.getInt(R.styleable.RoundProgressBar_roundStyle, STROKE);
        int controlRes = mTypedArray.getResourceId(R.styleable.RoundProgressBar_roundHandleImage, 0);
        // Insets the arc so the handle, centred on the ring line, stays inside the view: a 40 px
        // handle on a 10 px ring gives (40 − 10) / 2 = 15 px.
        if (controlRes > 0) {
            controlImage = BitmapFactory.decodeResource(getResources(), controlRes);
            padding = (controlImage.getWidth() - roundWidth) / 2;
        }
        mTypedArray.recycle();

        // textPaint is set up here and again by setTextColor and setTextSize.
        calcTextHeight();
    }

    /**
     * Applies textColor and textSize to textPaint and measures the height of "0" so the label can
     * be centred vertically; if that measures under 1 px the text size is used instead.
     */
    private void calcTextHeight() {
        textPaint.setAntiAlias(true);  //设置画笔为抗锯齿
        textPaint.setStyle(Paint.Style.FILL);  //设置画笔样式
        textPaint.setStrokeWidth(0f); //线宽
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);  //设置字体
        Rect bounds = new Rect();
        textPaint.getTextBounds("0", 0, 1, bounds);
        textHeight = bounds.height();
        if (textHeight < 1) {
            textHeight = textSize;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example: width 200, roundWidth 10 and a 40 px handle give centre 100, radius 95 and,
        // with padding 15, an oval from 20 to 180, so the ring's centre line has radius 80.
        int centre = getWidth() / 2; //获取圆心的x坐标
        radius = (int) (centre - roundWidth / 2); //圆环的半径

        ringPaint.setColor(roundColor); //设置圆环的颜色
        ringPaint.setStyle(Paint.Style.STROKE); //设置空心
        ringPaint.setStrokeWidth(roundWidth); //设置圆环的宽度
        ringPaint.setAntiAlias(true);  //消除锯齿

        // 背景圆弧
        RectF oval1 = new RectF(centre - radius + padding, centre - radius + padding,
                radius + centre - padding, radius + centre - padding);  //用于定义的圆弧的形状和大小的界限

        canvas.drawArc(oval1,
                180 - startAngle,  // 起始角度 A
                startAngle * 2 + 180,  // 总角度 θ
                false, ringPaint);

        // 滚动的圆圈
        progressPaint.setAntiAlias(true);  //设置画笔为抗锯齿
        progressPaint.setStrokeWidth(roundWidth);
        progressPaint.setColor(roundProgressColor);  //设置进度的颜色

        RectF oval = new RectF(centre - radius + padding, centre - radius + padding,
                radius + centre - padding, radius + centre - padding);  //用于定义的圆弧的形状和大小的界限

        progressPaint.setStyle(Paint.Style.STROKE);

        // The label shows currProgress unless roundText is set, and appears only in STROKE style;
        // its baseline sits half the digit height below centre, then is raised by
        // textCentreOffset.
        if (textIsDisplayable && style == STROKE) {
            String text = "";
            if (TextUtils.isEmpty(roundText)) {
                text += currProgress;
            } else {
                text = roundText;
            }
            float textWidth = textPaint.measureText(text);
            canvas.drawText(text, centre - textWidth / 2, centre + textHeight / 2 - textCentreOffset, textPaint); //画出进度文字
        }

        // The gradient is rotated by the arc's start angle so its first colour begins where the
        // arc does.
        sweepGradient = new SweepGradient(centre, centre, colors, positions);
        Matrix matrix = new Matrix();
        matrix.setRotate(180 - startAngle, centre, centre);
        sweepGradient.setLocalMatrix(matrix);

        switch (style) {
            case STROKE: {
                progressPaint.setAntiAlias(true);
                progressPaint.setStyle(Paint.Style.STROKE);
                progressPaint.setShader(sweepGradient);
                // The sweep uses integer arithmetic and truncates: progress 50 of 100 gives 294 ×
                // 50 / 100 = 147°, while 1 of 3 gives 98°.
                canvas.drawArc(oval,
                        180 - startAngle, // 起始角度 A
                        max == 0 ? 0 : (startAngle * 2 + 180) * currProgress / max,  // 总角度 θ
                        false, progressPaint);  //根据进度画圆弧
                break;
            }
            case FILL: {
                progressPaint.setAntiAlias(true);
                progressPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                progressPaint.setShader(sweepGradient);
                // FILL draws a pie wedge through the centre instead of a stroke, and draws nothing
                // at zero progress.
                if (currProgress != 0 && max != 0)
                    canvas.drawArc(oval, 180 - startAngle, (startAngle * 2 + 180) * currProgress / max, true, progressPaint);  //根据进度画圆弧
                break;
            }
            default:
                break;
        }

        // The handle angle uses float division and is not truncated: progress 50 of 100 gives 123
        // + 147 = 270°, straight up.
        currAngle = 180 - startAngle + (float) (startAngle * 2 + 180) * currProgress / max;
        if (controlImage != null) {
            // cer is both the radius of the handle's path and the offset of its top-left corner:
            // with width 200 and a 40 px handle, cer is 80, so at 270° the top-left is (80, 0) and
            // the handle's centre (100, 20) lies on the ring line.
            float cer = centre - controlImage.getWidth() / 2;
            float left = (float) (cer + (cer * Math.cos(currAngle * Math.PI / 180)));
            float top = (float) (cer + (cer * Math.sin(currAngle * Math.PI / 180)));
            canvas.drawBitmap(controlImage,
                    left,
                    top,
                    null);   //控制点
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean result = false;
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press counts only if it lands near the handle; returning false here means this
                // view receives no move events for the rest of that gesture.
                mIsHandle = isTouchInCircle(x, y);
                LogUtil.e("currProgress", "ACTION_DOWN mIsHandle=" + mIsHandle);
                result = mIsHandle;
                break;
            case MotionEvent.ACTION_MOVE:
                result = true;
                float currentAngle = getAngle(x, y);
                // This holds exactly when the angle is from 57° to 123° inclusive, the bottom gap,
                // so dragging through the gap leaves progress unchanged.
                if (Math.max(startAngle, currentAngle) == Math.min(currentAngle, 180 - startAngle)) {
                    break;
                }
                calculateProgress(currentAngle);
                invalidate();
                break;
            default:
                // Up, cancel and other actions go to the default dispatch.
                result = super.dispatchTouchEvent(event);
                break;
        }
        return result;
    }

    private void calculateProgress(float currentAngle) {
        // Angles below 57° lie on the final stretch of the arc after the 0°/360° wrap, so they are
        // moved past 360 to keep angles increasing along the arc; 30° becomes 393°, giving 100 ×
        // 270 / 294 → 91 with max 100.
        if (currentAngle < startAngle)
            currentAngle = currentAngle + 360 + 3;

        // Example at max 100: straight up, 270°, gives 100 × 147 / 294 = 50, and the arc start,
        // 123°, gives 0.
        int progress = (int) (max * (currentAngle - 180 + startAngle) / (startAngle * 2 + 180));
        if (progress < 0) {
            progress += max;
        }
        // The 3 degrees added above can carry the end just right of the gap past max.
        if (progress > max) {
            progress = max;
        }
        if (progress != currProgress) {
            currProgress = progress;
        }

        // The listener hears about every move outside the gap, even when progress has not changed.
        if (progressChangeListener != null) {
            progressChangeListener.onProgressChange(progress);
        }
    }

    /**
     * The hit radius around the handle's centre is half the handle width plus 25 dp; a 40 px
     * handle at density 2 gives 20 + 50 = 70 px. Without a handle image it is 25 dp.
     */
    private boolean isTouchInCircle(float x, float y) {
        int handleWidth = controlImage == null ? 0 : controlImage.getWidth();
        float cer = (getWidth() - handleWidth) / 2;
        float left = (float) (cer + (cer * Math.cos(currAngle * Math.PI / 180))) + handleWidth / 2;
        float top = (float) (cer + (cer * Math.sin(currAngle * Math.PI / 180))) + handleWidth / 2;
        double distanceSq = Math.pow((x - left), 2) + Math.pow((y - top), 2);
        double hitRadiusSq = Math.pow((handleWidth / 2 + CIRCLE_TOUCH_DIS), 2);
        return distanceSq <= hitRadiusSq;
    }

    /**
     * Returns the touch direction in canvas degrees, 0 to 360 clockwise from 3 o'clock with y
     * pointing down, matching onDraw: a touch 50 px straight above the centre has x = 0 and y =
     * −50, so asin gives 90 and the third branch returns 270.
     */
    private float getAngle(float xTouch, float yTouch) {
        // around the ring's centre
        float cer = getWidth() / 2f;
        double x = xTouch - (cer);
        double y = yTouch - (cer);
        float angle = (float) (Math.asin(Math.abs(y) / Math.hypot(x, y)) * 180 / Math.PI);
        if (x > 0 && y > 0) {   // 第一象限
            return angle;
        } else if (x < 0 && y >= 0) { //第二象限
            return 180 - angle;
        } else if (x <= 0 && y < 0) { // 第三象限
            return 180 + angle;
        } else if (x > 0 && y < 0) { //第四象限
            return 360 - angle;
        }
        return angle;
    }

    /**
     * setProgress redraws through postInvalidate, which may be called from any thread; these
     * accessors are synchronized on the view.
     */
    public synchronized int getMax() {
        return max;
    }

    /**
     * Zero is allowed and negative values throw; changing max neither redraws nor re-clamps
     * currProgress.
     */
    public synchronized void setMax(int max) {
        if (max < 0) {
            throw new IllegalArgumentException("max not less than 0");
        }
        this.max = max;
    }

    public synchronized int getCurrProgress() {
        return currProgress;
    }

    /**
     * Clamps to [0, max] before storing: with max 100, -5 becomes 0 and 150 becomes 100.
     */
    public synchronized void setProgress(int currProgress) {
        if (currProgress <= 0) {
            currProgress = 0;
        }
        if (currProgress > max) {
            currProgress = max;
        }
        if (currProgress <= max) {
            this.currProgress = currProgress;
            postInvalidate(); //刷新ui
        }
    }

    public int getCricleColor() {
        return roundColor;
    }

    /**
     * Colour setters only store the value; onDraw applies it on the next pass.
     */
    public void setCricleColor(int cricleColor) {
        this.roundColor = cricleColor;
    }

    public int getCricleProgressColor() {
        return roundProgressColor;
    }

    public void setCricleProgressColor(int cricleProgressColor) {
        this.roundProgressColor = cricleProgressColor;
    }

    /**
     * The result is truncated, e.g. 25 dp at density 2.0
     * gives 50 px.
     */
    public int dp2px(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources()
                .getDisplayMetrics());
    }

    public int getTextColor() {
        return textColor;
    }

    /**
     * Reapplies the paint and remeasures the label height; the view is not invalidated here.
     */
    public void setTextColor(int textColor) {
        this.textColor = textColor;
        calcTextHeight();
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
        calcTextHeight();
    }

    public String getRoundText() {
        return roundText;
    }

    public void setRoundText(String roundText) {
        this.roundText = roundText;
    }

    public float getRoundWidth() {
        return roundWidth;
    }

    /**
     * padding was derived from the width read at construction and is not recomputed here.
     */
    public void setRoundWidth(float roundWidth) {
        this.roundWidth = roundWidth;
    }
}
