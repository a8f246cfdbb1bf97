/*
 * Draws an equalizer response graph: frequency runs on a log scale from 20 Hz at the left edge to
 * 20000 Hz at the right, and gain runs from +15 dB at the top to -20 dB at the bottom.
 * setCurveData copies frequency and gain arrays into mCurveDataList and asks for a redraw. onDraw
 * then draws the grid and one smoothed path per stored curve, up to three, each with its own
 * colour. onDraw uses the size that onMeasure stored, and getRelativelyY reads the 0 dB line
 * position that onDraw computes first.
 */
package com.cyvotra.gsound.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.dps.gsound.R;
import com.cyvotra.gsound.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class EqualizerViewEq extends View {
    private static final String TAG = EqualizerViewEq.class.getSimpleName();
    private Paint mLinePaint,
                  mCurvePaintFront,
                  mCurvePaintRear,
                  mCurvePaintSub;

    private int mWidth;
    private int mHeight;
    private float mCenterLineY;
    private Context mContext;
    /**
     * Together with minBoxGain this sets the vertical range of 35 dB that getRelativelyY maps onto
     * the view height.
     */
    private int maxBoxGain = 15; //刻度上限
    private int minBoxGain = -20; //刻度下限


    /**
     * onDraw skips the first entry because 20 Hz maps to x = 0, which is the left edge.
     */
    private int[] mGridFreqs = new int[]{20, 50, 100, 200, 500,1000, 2000, 5000, 10000};

    /**
     * Each entry is a 2 by n array: row 0 holds frequencies and row 1 holds gains. The list index
     * selects the path and the paint.
     */
    private List<double[][]> mCurveDataList = new ArrayList<>();
    /**
     * There is one reusable Path for each of the three curve slots. onDraw resets and rebuilds
     * them on every pass.
     */
    private List<Path> pathList = new ArrayList<>();

    public EqualizerViewEq(Context context) {
        this(context, null);
    }

    public EqualizerViewEq(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EqualizerViewEq(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 关闭硬件加速
        setLayerType(LAYER_TYPE_SOFTWARE,null);
        initView(context);
    }


    public void initView(Context context) {

        mLinePaint = new Paint();
        mContext = context;

        mLinePaint.setColor(Color.GRAY);          // 设置画笔颜色
        mLinePaint.setStyle(Paint.Style.STROKE); //设置画笔格式(FILL：填充，FILL_AND_STROKE：描边填充)
        mLinePaint.setStrokeWidth(2);       //设置画笔宽度
        mLinePaint.setAntiAlias(true);          //设置抗锯齿


        mCurvePaintFront = new Paint();
        mCurvePaintFront.setColor(mContext.getResources().getColor(R.color.eq_front_color));
        mCurvePaintFront.setAntiAlias(true);
        mCurvePaintFront.setStyle(Paint.Style.STROKE);
        mCurvePaintFront.setStrokeCap(Paint.Cap.ROUND);
        mCurvePaintFront.setStrokeWidth(9f);


        mCurvePaintRear = new Paint();
        mCurvePaintRear.setColor(mContext.getResources().getColor(R.color.eq_rear_color));
        mCurvePaintRear.setAntiAlias(true);
        mCurvePaintRear.setStyle(Paint.Style.STROKE);
        mCurvePaintRear.setStrokeCap(Paint.Cap.ROUND);
        mCurvePaintRear.setStrokeWidth(9f);

        mCurvePaintSub = new Paint();
        mCurvePaintSub.setColor(mContext.getResources().getColor(R.color.eq_sub_color));
        mCurvePaintSub.setAntiAlias(true);
        mCurvePaintSub.setStyle(Paint.Style.STROKE);
        mCurvePaintSub.setStrokeCap(Paint.Cap.ROUND);
        mCurvePaintSub.setStrokeWidth(9f);

        pathList.add(new Path());
        pathList.add(new Path());
        pathList.add(new Path());

    }


    /**
     * The X and Y lists are paired by index, and each Y array is read only up to the length of its
     * X array. If either list is empty, the call returns early and the previous curves stay on
     * screen.
     */
    public void setCurveData(List<double[]> mDataXList,List<double[]> mDataYList) {
        if (mDataXList.isEmpty()||mDataYList.isEmpty()) {
            return;
        }
        mCurveDataList.clear();

        for (int i=0;i<mDataXList.size();i++){
            double[] mDataX = mDataXList.get(i);
            double[] mDataY = mDataYList.get(i);
            double[][] mCurveData = new double[2][mDataX.length];//新增数据
            for (int j=0;j<mDataX.length;j++){
                mCurveData[0][j] = mDataX[j];
                mCurveData[1][j] = mDataY[j];
            }
            mCurveDataList.add(mCurveData);
        }

        // 刷新视图
        invalidate();
        setLayerType(LAYER_TYPE_SOFTWARE,null);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        LogUtil.d(TAG, "onDraw");

        //绘制 实线0db y轴
        mCenterLineY = mHeight*maxBoxGain/(maxBoxGain-minBoxGain);

        // The 0 dB line is placed 15/35 of the height from the top, using integer division; a
        // height of 350 gives 150 and a height of 100 gives 42. The top and bottom borders are
        // drawn after it.
        canvas.drawLine(0,mCenterLineY,mWidth,mCenterLineY,mLinePaint);
        canvas.drawLine(0,0,mWidth,0,mLinePaint);
        canvas.drawLine(0,mHeight,mWidth,mHeight,mLinePaint);

        //绘制 竖轴
        for (int index=1;index<mGridFreqs.length;index++) {
            float startVerticalX = getRelativelyX(mGridFreqs[index]);
            float startVerticalY = 0;
            float endVerticalX = startVerticalX;
            float endVerticalY = mHeight;
            canvas.drawLine(startVerticalX,startVerticalY,endVerticalX,endVerticalY,mLinePaint);//由上往下 竖线
        }


        // With no curve data, only the grid is drawn.
        if (mCurveDataList.isEmpty()) {
            return;
        }


        for (int k=0;k<mCurveDataList.size();k++) {
            // The reset stops each redraw from appending to the path built on the last pass.
            pathList.get(k).reset();
            double[][] mCurveData = mCurveDataList.get(k);
            // 20000 marks that no point has been placed yet, so the first valid sample starts the
            // path with moveTo.
            float prevX = 20000f; //起点X
            float prevY = 20000f; //起点Y

            // Samples are walked from the last to the first.
            for (int i = mCurveData[0].length - 1; i >= 0; i--) {
                double x = 0;
                // The max and min are equal only when the frequency lies within 20 to 20000 Hz.
                // Any other frequency leaves x at 0 and the sample is skipped.
                if (Math.max(20D, mCurveData[0][i]) == Math.min(mCurveData[0][i], 20000D)) {
                    x = mCurveData[0][i];
                }
                double y = mCurveData[1][i];
                if (x != 0) {
                    float screenX = getRelativelyX((float) x);
                    float screenY = getRelativelyY((float) y);
                    //防超出view
                    if(screenX>=0){
                        if (prevX == 20000f && prevY == 20000f) {
                            pathList.get(k).moveTo(screenX, screenY);
                            prevX = screenX;
                            prevY = screenY;
                        } else {

                            // 以上一点为控制点，到两点中点画贝塞尔曲线
                            float cX = (screenX + prevX) / 2;
                            float cY = (screenY + prevY) / 2;

                            // The previous point acts as the control point and the midpoint is the
                            // end point, which gives a smooth curve. For example, a previous point
                            // of (100,50) and a new sample at (140,70) end the segment at
                            // (120,60), and that point becomes the next control point. The path
                            // therefore stops at a midpoint rather than at the final sample.
                            pathList.get(k).quadTo(prevX, prevY, cX, cY);
                            prevX = cX;
                            prevY = cY;
                        }
                    }

                }
            }

            //调用画笔
            if (k==0) {
                // The curve index picks the paint: 0 uses the front colour, 1 the rear colour and
                // 2 the sub colour.
                canvas.drawPath(pathList.get(k), mCurvePaintFront);
            } else if (k==1) {
                canvas.drawPath(pathList.get(k), mCurvePaintRear);
            } else if (k==2) {
                canvas.drawPath(pathList.get(k), mCurvePaintSub);
            }
        }
    }


    /**
     * 按照x轴的坐标方向，相对坐标系转换，屏幕的坐标系是y向下为正方向，x向右为正方向（左上角为坐标原点）
     *
     * @param x 绝对x轴坐标点
     * @return 相对转换后的x坐标
     */
    private float getRelativelyX(float x) {
        // The pixel position is the frequency's share of the three decades from 20 to 20000 Hz.
        // For example, 200 Hz is one decade above 20 Hz, so with a width of 900 it lands at 300.
        return (float) ((Math.log10(x) - Math.log10(20)) * mWidth / (Math.log10(20000) - Math.log10(20)));
    }

    /**
     * 按照y轴的坐标方向，相对坐标系转换，屏幕的坐标系是y向下为正方向，x向右为正方向（左上角为坐标原点）
     *
     * @param y 绝对y轴坐标点
     * @return 相对转换后的y坐标
     */
    private float getRelativelyY(float y) {
        // Positive gain is mapped linearly between 5 px below the top (at +15) and the 0 dB line.
        // Negative gain is mapped between the 0 dB line and the bottom (at -20). With a height of
        // 350 and the line at 150, +7.5 gives 145*0.5+5 = 77.5, and -10 gives 10*200/20+150 = 250.
        float lineY = mCenterLineY;
        float bottomY  = mHeight;
        float offeset  = 5;
        if (y > 0) {
            lineY = (lineY-offeset) * (maxBoxGain - y) / maxBoxGain +offeset;
        } else if (y < 0) {
            lineY = (-y) * (bottomY - lineY) / (-minBoxGain) + lineY;
        } else if (y == 0) {
            lineY = mCenterLineY;
        }

        return lineY;
    }



    // 获取 坐标对应值
    private String getShowName(int point){
        String str;
        int index = mGridFreqs[point];
        // Values of 1000 and above lose their last three digits and gain a "k", so 10000 becomes
        // "10k" and 2000 becomes "2k".
        if (index>=1000) {
            str =  String.valueOf(index).substring(0,String.valueOf(index).length()-3)+"k";
        } else {
            str = String.valueOf(index);
        }
        return str;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // The requested size is used only when both dimensions are exact. Otherwise each dimension
        // falls back to its suggested minimum, and a zero minimum becomes the default size.
        if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
            //match_parent , accurate
            mWidth = widthSize;
            mHeight = heightSize;
        } else {
            //wrap_content
            mWidth = getSuggestedMinimumWidth();
            //如果未设置宽高，则按默认大小设置
            mWidth = mWidth == 0 ? getDefaultWidth() : mWidth;

            mHeight = getSuggestedMinimumHeight();
            //高度如果不设置的话，则默认值跟宽度相同
            mHeight = mHeight == 0 ? getDefaultWidth() : mHeight;
        }
        setMeasuredDimension(mWidth, mHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    private int getDefaultWidth() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        // The shorter side of the display is returned, so the default size is a square that fits
        // on screen in either orientation.
        return Math.min(outMetrics.widthPixels, outMetrics.heightPixels);
    }
}
