/*
 * Draws an equalizer response graph: grey lines at the top, the bottom and the 0 dB centre,
 * vertical gridlines on a logarithmic 20 Hz–20 kHz axis, and, once setCurveData has run, a
 * smoothed curve with a fading fill beneath it. onMeasure stores mWidth and mHeight, which onDraw
 * and both coordinate helpers read. onDraw computes mCenterLineY before it calls getRelativelyY,
 * which depends on that value.
 */
package com.cyvotra.gsound.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.dps.gsound.R;
import com.cyvotra.gsound.utils.LogUtil;

public class EqualizerViewFreq extends View {
    private static final String TAG = EqualizerViewFreq.class.getSimpleName();

    private Context mContext;
    private Resources resources;
    private Paint mLinePaint = new Paint();
    private Paint mCurvePaint = new Paint();
    private Paint shadowPaint = new Paint();
    private Path curvePath = new Path();
    private Path shadowPath = new Path();

    /**
     * Row 0 holds frequencies and row 1 holds gains. The field stays null until setCurveData
     * accepts data, and onDraw skips the curve while it is null.
     */
    private double mCurveData[][];
    /**
     * The gain box spans 15 to -20, so the 0 dB line sits 15/35 of the way down the view.
     */
    private int maxBoxGain = 15;
    private int minBoxGain = -20;
    private int mWidth;
    private int mHeight;
    private int curveColor;
    private float mCenterLineY;
    private int[] mGridFreqs = {20, 50, 100, 200, 500, 1000, 2000, 5000, 10000};

    public EqualizerViewFreq(Context context) {
        this(context, null);
    }

    public EqualizerViewFreq(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EqualizerViewFreq(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // 使用软件的方式绘制
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        initView(context);
    }

    public void initView(Context context) {
        mContext = context;
        resources = mContext.getResources();
        //绘制直线
        mLinePaint.setColor(Color.GRAY);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(2);
        mLinePaint.setAntiAlias(true);

        mCurvePaint.setColor(resources.getColor(R.color.eq_front_color));
        mCurvePaint.setAntiAlias(true);
        mCurvePaint.setStyle(Paint.Style.STROKE);
        mCurvePaint.setStrokeCap(Paint.Cap.ROUND);
        mCurvePaint.setStrokeWidth(9);


        shadowPaint.setAntiAlias(true);
        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setStrokeWidth(3);
    }

    /**
     * The length is taken from mDataX, so mDataY must be at least as long. Empty arrays leave any
     * earlier curve in place. curveColor is a color resource id, resolved here and again in onDraw
     * for the gradient.
     */
    public void setCurveData(double[] mDataX, double mDataY[], int curveColor) {
        if (mDataX.length != 0 && mDataY.length != 0) {
            this.curveColor = curveColor;
            mCurveData = new double[2][mDataX.length];
            for (int i = 0; i < mDataX.length; i++) {
                mCurveData[0][i] = mDataX[i];
                mCurveData[1][i] = mDataY[i];
            }
            mCurvePaint.setColor(resources.getColor(curveColor));
            invalidate();
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        LogUtil.d(TAG, "onDraw");

        // This is integer division, truncated before the float store: with mHeight = 100, 1500 /
        // 35 gives 42.
        mCenterLineY = mHeight * maxBoxGain / (maxBoxGain - minBoxGain);
        //绘制中线
        canvas.drawLine(0, mCenterLineY, mWidth, mCenterLineY, mLinePaint);
        // 上部分线
        canvas.drawLine(0, 0, mWidth, 0, mLinePaint);
        // 下部分线
        canvas.drawLine(0, mHeight, mWidth, mHeight, mLinePaint);

        float startVerticalX;
        //绘制纵向刻度
        for (int i = 1; i < mGridFreqs.length; i++) {
            startVerticalX = getRelativelyX(mGridFreqs[i]);
            canvas.drawLine(startVerticalX, 0, startVerticalX, mHeight, mLinePaint);
        }
        // 阴影渲染到顶部显示
        if (mCurveData != null) {
            // 画曲线
            curvePath.reset();
            shadowPath.reset();
            // 20000 marks that no point has been placed yet; the checks at 128 and 145 rely on it.
            float prevX = 20000;
            float prevY = 20000;
            // The fill outline starts at the bottom-right corner. The samples are then walked from
            // the last index to the first, and the outline closes at the bottom-left.
            shadowPath.moveTo(mWidth, mHeight);
            double pointX;
            for (int j = mCurveData[0].length - 1; j >= 0; j--) {
                pointX = 0;
                // This equality holds only for 20 <= f <= 20000. Any other sample keeps pointX at
                // 0 and is skipped by the check below.
                if (Math.max(20, mCurveData[0][j]) == Math.min(mCurveData[0][j], 20000)) {
                    pointX = mCurveData[0][j];
                }
                double pointY = mCurveData[1][j];
                if (pointX != 0) {
                    float screenX = getRelativelyX((float) pointX);
                    float screenY = getRelativelyY((float) pointY);
                    if (screenX >= 0) {
                        if (prevX == 20000 && prevY == 20000) {
                            curvePath.moveTo(screenX, screenY);
                            shadowPath.lineTo(screenX, screenY);
                            prevX = screenX;
                            prevY = screenY;
                        } else {
                            //利用二阶贝塞尔曲线绘制: through the midpoints, bent by each sample
                            float cX = (screenX + prevX) / 2;
                            float cY = (screenY + prevY) / 2;
                            curvePath.quadTo(prevX, prevY, cX, cY);
                            shadowPath.quadTo(prevX, prevY, cX, cY);
                            prevX = screenX;
                            prevY = screenY;
                        }
                    }
                }
            }
            if (prevX != 20000) {
                // on to the last sample
                curvePath.lineTo(prevX, prevY);
                shadowPath.lineTo(prevX, prevY);
            }
            // Filling the path joins this point back to the start, so the shaded area lies between
            // the curve and the bottom edge.
            shadowPath.lineTo(0, mHeight);
            // The vertical gradient runs from the curve color at the top to fully transparent (0)
            // at the bottom, and it is rebuilt on every draw.
            shadowPaint.setShader(new LinearGradient(0, 0, 0, mHeight, new int[]{resources.getColor(curveColor), 0}, null, Shader.TileMode.REPEAT));
            //影子
            canvas.drawPath(shadowPath, shadowPaint);
            //曲线
            canvas.drawPath(curvePath, mCurvePaint);
        }
    }

    private float getRelativelyX(float x) {
        // This is a log-scale mapping: 20 Hz maps to 0 and 20000 Hz to mWidth. For 1000 Hz, (3 -
        // 1.301) / 3 ≈ 0.566 of the width.
        return (float) ((Math.log10(x) - Math.log10(20)) * mWidth / (Math.log10(20000) - Math.log10(20)));
    }

    private float getRelativelyY(float y) {
        // Positive gains scale from the centre (0) to offsetY (15), so +15 lands 5 px below the
        // top. Negative gains scale so that -20 lands on mHeight. The literals 15 and 20 match
        // maxBoxGain and -minBoxGain.
        float offsetY = 5;
        float calculatedY = 0;
        if (y > 0) {
            calculatedY = (mCenterLineY - offsetY) * (15 - y) / 15 + offsetY;
        } else if (y < 0) {
            calculatedY = mCenterLineY + (-y * (mHeight - mCenterLineY) / 20);
        } else if (y == 0) {
            calculatedY = mCenterLineY;
        }
        return calculatedY;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // The given sizes are used only when both modes are EXACTLY. Otherwise both dimensions
        // fall back to the suggested minimum or the default.
        if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
            //具体的值和match_parent
            mWidth = widthSize;
            mHeight = heightSize;
        } else {
            mWidth = getSuggestedMinimumWidth();
            //如果未设置宽高，则使用默认大小
            mWidth = mWidth == 0 ? getDefaultWidth() : mWidth;

            mHeight = getSuggestedMinimumHeight();
            //如果未设置宽高，则使用默认大小
            mHeight = mHeight == 0 ? getDefaultWidth() : mHeight;
        }
        setMeasuredDimension(mWidth, mHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * 得到默认宽度
     *
     * @return 默认宽度为屏幕最小宽度
     */
    private int getDefaultWidth() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        // This returns the shorter screen side in pixels, whatever the orientation.
        return Math.min(outMetrics.widthPixels, outMetrics.heightPixels);
    }
}
