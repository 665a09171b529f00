/*
 * Draws a touch slider that, when taller than wide, renders a square thumb moving from bottom (0)
 * to top (mMax). It can be bound to a sample, either as a rate control or as a volume control.
 * Touches and double taps change the progress, and only changes that come from the user are
 * written back to the sample.
 */
package welretro.Looper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SliderView extends View
{
    /**
     * When true the slider edits the sample's rate; when false it edits the volume.
     */
    private boolean m_bChangeTemp = false;
    private OneSample m_cSample = null;
    private Drawable m_cSliderDrawable = null;

	private int mHeight, mWidth;
	private int mProgress = 50;
	private int mMax = 100;
	private long m_lLastDownTime = 0;

	public SliderView(Context context)
    {
        super(context);
        m_cSliderDrawable = getResources().getDrawable(R.drawable.slider_left);
    }

    public SliderView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        m_cSliderDrawable = getResources().getDrawable(R.drawable.slider_left);
    }    
    
    public SliderView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        m_cSliderDrawable = getResources().getDrawable(R.drawable.slider_left);
    }
    
    /**
     * Progress maps to rate as rate*100-50, so a rate of 1.0 shows 50, and (progress+50)*0.01
     * reverses that. Volume maps as volume*100. mProgress is assigned before setProgress, which
     * therefore sees no change and does not redraw, so the redraw is posted separately here.
     */
    public synchronized void SetSample(OneSample cSample, boolean bChangeTemp)
    {
    	m_cSample = cSample;
    	m_bChangeTemp = bChangeTemp;
    	if (m_bChangeTemp)
    	{
    		mProgress = (int)((m_cSample.getRate()*100)-50);
    	}
    	else
    	{
    		mProgress = (int)(m_cSample.getVolume()*100);
    	}
    	setProgress(mProgress, false);
    	post(new Runnable() {
			
			@Override
			public void run() 
			{
				invalidate();
			}
		});
    }
    
    public synchronized void setSlider(Drawable cSlider)
    {
    	m_cSliderDrawable = cSlider;
    }
    
    public synchronized int getProgress() 
    {
        return mProgress;
    }
        
    public synchronized void setProgress(int progress) 
    {
    	setProgress(progress, false);
    }
    
    /**
     * Clamps progress to 0..mMax. A redraw happens only on an actual change, and the sample is
     * updated only when the value comes from a touch.
     */
    private synchronized void setProgress(int progress, boolean bFromUser) 
    {
        if (progress < 0)
        {
            progress = 0;
        }
        if (progress > mMax) 
        {
        	progress = mMax;
        }
        
        if (progress != mProgress)
        {
        	mProgress = progress;
        	refreshProgress();
        }
        
        if (bFromUser && m_cSample != null)
        {
        	if (m_bChangeTemp)
        	{
		    	m_cSample.setRate((mProgress+50)*0.010f);
        	}
        	else
        	{
		    	m_cSample.setVolume(mProgress/100.f);
        	}
        }
    }
    
    public int getMax()
    {
        return mMax;
    }
    
    public synchronized void setMax(int max)
    {
        mMax = max;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (mWidth < mHeight)
        {
        	// The thumb is a square whose side is the view width, and its centre travels within
        	// half a width of each end. With width 40, height 240, max 100 and progress 50: fSize
        	// is 20, travel is 200, and the centre is at 240-20-100 = 120.
        	final float fSize = mWidth*0.5f;
        	final float fMaxHeight = mHeight-2*fSize;
        	final float fY = mHeight-fSize - mProgress*fMaxHeight/mMax;
    		m_cSliderDrawable.setBounds(0, (int)(fY-fSize), mWidth-1, (int)(fY+fSize));
    		m_cSliderDrawable.draw(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthSpecId, int heightSpecId) 
    {
        mHeight = MeasureSpec.getSize(heightSpecId);
        mWidth = MeasureSpec.getSize(widthSpecId);
        setMeasuredDimension(mWidth, mHeight);
    }

    private synchronized void refreshProgress()
    {
		invalidate();
    }
    
    @Override 
    public boolean onTouchEvent(MotionEvent event) 
    {
    	if (event.getAction() == MotionEvent.ACTION_UP) 
    	{
    		// a second tap within 750 ms resets the slider to the middle
    		if (event.getEventTime() - m_lLastDownTime < 750)
    		{
    			setProgress(mMax/2, true);
    			return true;
    		}
    		else
    		{
    			// The down time is stored only when no reset happened, so every second tap is
    			// timed against the gesture before it.
    			m_lLastDownTime = event.getDownTime();
    		}
        }
    	
    	if (mWidth < mHeight)
        {
    		// Touch mapping uses the full height and width, without the thumb inset used when
    		// drawing; values beyond the ends are clamped by setProgress.
    		int nValue = (int)(mMax*(getHeight()-event.getY())/getHeight());
    		setProgress(nValue, true);
        }
        else
        {
        	int nValue = (int)(mMax*(event.getX())/getWidth());
            setProgress(nValue, true);
        }
    	
        return true;
    }
}
