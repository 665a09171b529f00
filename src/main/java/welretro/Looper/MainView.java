/*
 * A GLSurfaceView that lays out six circular track areas in a two-column, three-row grid, renders
 * them with OpenGL ES 2.0, and turns touches on them into listener callbacks and loop-shift
 * changes on a NativePlayer. onMeasure works out the pixel centres and hit squares; HitTest uses
 * them, and the renderer maps them into its orthographic scene on every frame. SetSample turns
 * audio data into a 1080-point ring of (value, angle) pairs, which DrawCircles draws as a line
 * loop rotated by the player's track shift. SetNativePlayer has to be called before the first
 * frame and before any touch on a track, because both read the player and its samples. Touch
 * handling runs on the UI thread and drawing on the GL thread, and the two share the gesture
 * fields, m_bBeat and the sizes through plain fields.
 */
package welretro.Looper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MainView extends GLSurfaceView
{
	/**
	 * Set from the measure specs in onMeasure, then overwritten with the surface size in
	 * onSurfaceChanged; the renderer divides pixel positions by them and passes them to shaders as
	 * the resolution.
	 */
	private int m_nHeight = 0, m_nWidth = 0;
	/**
	 * Hit squares with sides of 2 * m_fRadius around each centre. Even indices are in the left
	 * column and odd ones in the right, rows running top to bottom; they stay null until the first
	 * onMeasure.
	 */
	private RectF[] m_rcArTrack = new RectF[6];
	private PointF[] m_ptArCenter = new PointF[6];
	/**
	 * Per-track vertex rings built by SetSample, paired with the vertex counts below; an entry
	 * stays null until that track gets a sample.
	 */
	private FloatBuffer[] m_fArLoops = new FloatBuffer[6];
	private int[] m_nArLoopCount = new int[6];
	private int m_nMinSize = 0;
	/**
	 * Besides sizing the hit squares, half of this radius is the threshold between the inner tap
	 * zone and the outer rotate ring, and also the distance a finger must move before a drag
	 * begins.
	 */
	private float m_fRadius = 0.0f;
	private boolean m_bBeat = false;

	public MainView(Context context)
	{
		super(context);

		Initialize(context);
	}

	public MainView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		Initialize(context);
	}	
	
	private void Initialize(Context cContext)
	{
		// Must come before setRenderer, so that the EGL context is created for the GLES 2.0 calls
		// and shaders used by the renderer.
		setEGLContextClientVersion(2);
		
		mRenderer = new GLES20Renderer();
		
		setRenderer(mRenderer);
		
		// Continuous mode runs onDrawFrame on every frame, so play positions and the metronome
		// flash update without explicit render requests.
		setRenderMode(RENDERMODE_CONTINUOUSLY);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		Redraw(false);
	}

	public void Redraw(boolean bUpdate)
	{
		requestRender();
	}
	
	@Override
	protected void onMeasure(int widthSpecId, int heightSpecId)
	{
		int nLeftMargin, nRightMargin, nBottomMargin, nTopMargin, n;
		float fHeight, fWidth, fYCenter, fKoef;
		
		m_nHeight = MeasureSpec.getSize(heightSpecId);
		m_nWidth = MeasureSpec.getSize(widthSpecId);
		
		setMeasuredDimension(m_nWidth, m_nHeight);
		
		// Every margin scales with the width against a 320-pixel baseline. For example, width 640
		// gives fKoef 2, a top margin of 20, a bottom margin of 120 and side margins of 30 each.
		fKoef = m_nWidth / 320.0f;
		nTopMargin = (int) (10.0f * fKoef);
		nBottomMargin = (int) (60.0f * fKoef);
		nLeftMargin = (int) (15.0f * fKoef);
		nRightMargin = (int) (15.0f * fKoef);
		
		fWidth = m_nWidth - nRightMargin - nLeftMargin;
		// Continuing width 640: fWidth is 580, m_nMinSize is 0.5 * 580 - 26 = 264, and the radius
		// is 105.6 pixels.
		m_nMinSize = (int) (0.5f * fWidth - 13.0f * fKoef);
		m_fRadius = m_nMinSize * 0.4f;

		fHeight = m_nHeight - nTopMargin - nBottomMargin;
		// The first row is centred in the top third of the usable height. With height 1000 and the
		// margins above, fHeight is 860, so the rows sit at about 163.3, 450 and 736.7.
		fYCenter = nTopMargin + fHeight / 6.0f;
		for(n = 0; n < 3; n++)
		{
			// The column centres sit a quarter of the way in from each side, pulled 6.6 * fKoef
			// toward the middle; at width 640 that gives x of 188.2 and 451.8.
			m_ptArCenter[n * 2] = new PointF(0.25f * fWidth + 6.6f * fKoef + nLeftMargin, fYCenter);
			m_ptArCenter[n * 2 + 1] = new PointF(0.75f * fWidth - 6.6f * fKoef + nLeftMargin, fYCenter);
			
			fYCenter += fHeight / 3.0f;
		}
		
		for(n = 0; n < 6; n++)
		{
			m_rcArTrack[n] = new RectF(m_ptArCenter[n].x - m_fRadius, m_ptArCenter[n].y - m_fRadius, 
					                   m_ptArCenter[n].x + m_fRadius, m_ptArCenter[n].y + m_fRadius);			
		}
		
		// The delete drop zone is horizontally centred, 90 * fKoef wide, and runs from the top
		// edge down to nTopMargin + 40 * fKoef; at width 640 that is from 0 to 100 pixels.
		m_rcDelete = new RectF((int)(m_nWidth / 2 - 45.0f * fKoef), 0.0f, (int)(m_nWidth / 2 + 45.0f * fKoef), (int) (nTopMargin + 40.0f * fKoef)); 
	}
	
	public void SetSample(int nIndex, short[] shArData)
	{
		int nCount, nCount2, n;
		float fStep, fMulInd;
		float fIndex, fInd;
		FloatBuffer cBuffer;
		
		// Out-of-range indices and empty or null data leave the track's existing ring unchanged.
		if(nIndex < 0 || nIndex >= 6 || shArData == null || shArData.length == 0)
			return;
		
		nCount = shArData.length;
		// 1080 vertices × 2 floats × 4 bytes = 8640 bytes. The buffer is direct and in native
		// order because GL reads it as a client-side vertex array.
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(1080 * 4 * 2);   // (# of coordinate values * 4 bytes per float)
		byteBuffer.order(ByteOrder.nativeOrder());
		cBuffer = byteBuffer.asFloatBuffer();
		
		nCount2 = 1080;
		fMulInd = 360.0f / nCount2;
		fInd = 0.0f;
		// fStep resamples any length to 1080 points. For example, 2160 samples give a step of 2,
		// taking every second sample, while 540 samples give 0.5, so each sample is used twice.
		fStep = nCount / (float)nCount2;
		fIndex = 0.0f;
		
		for(n = 0; n < nCount2; n++)
		{
			// The index is truncated, and the raw short value is stored as a float without
			// scaling; the angle that follows rises by 1/3 degree per point, from 0 up to 359.67.
			cBuffer.put(shArData[(int) fIndex]);
			cBuffer.put(fInd);

			fInd += fMulInd;
			fIndex += fStep;
		}
		
		m_nArLoopCount[nIndex] = nCount2;
		
		// Rewinds after the writes so that a vertex pointer set on this buffer starts at the first
		// pair.
		cBuffer.position(0);
		m_fArLoops[nIndex] = cBuffer;
	}

	public boolean getBeat()
	{
		return m_bBeat;
	}
	
	public void SetBeat(boolean bBeat)
	{
		m_bBeat = bBeat;
	}
	
	public interface OnMainViewActionListener
	{
	    public void trackClicked(int nTrack);
	    public void trackDelete(int n);
	    public void trackDragged(int nFrom, int nTo);
	    public void trackLongClicked(int nTrack);
	}
	
	private OnMainViewActionListener m_cListener = null;
	
	/**
	 * Returns the first track whose square contains the point, or -1. It depends on onMeasure
	 * having filled m_rcArTrack.
	 */
	private int HitTest(float fX, float fY)
	{
		int n, nResult = -1;
		
		for(n = 0; n < 6; n++)
		{
			if(m_rcArTrack[n].contains(fX, fY))
			{
				nResult = n;
				break;
			}
		}
		
		return nResult;
	}
	
	/**
	 * Fires one second after a press in a track's inner zone, or on an empty track, unless a drag
	 * or the finger lifting removes it first.
	 */
	private Runnable m_cLongClickRunnable = new Runnable() 
	{
	    public void run() 
	    {
	    	if(m_nHitDown != -1)
				if(m_cListener != null)
					m_cListener.trackLongClicked(m_nHitDown);
	    	
	    	// Moving m_ptDown far away makes the next ACTION_MOVE measure a distance above half
	    	// the radius, so any movement after a long click starts a drag at once.
	    	m_ptDown.x = -9999.0f;
			m_ptDown.y = -9999.0f;
	    }
	};
	
	private int m_nHitDown = -1, m_nHitDrag = -1;
	private PointF m_ptDrag = new PointF();
	private PointF m_ptDown = new PointF();
	
	/**
	 * Returns the angle in degrees of the point around the centre of whichever track contains it,
	 * in the range -90 to 270, or -9999 when the point is outside every track. Because screen y
	 * grows downward, the angle grows clockwise.
	 */
	private float getAngle(float fX, float fY)
	{
		int nHit = HitTest(fX, fY);
		float fAngle;
		
		if(nHit == -1)
		{
			fAngle = -9999.0f;
		}
		else
		{
			float fDX = fX - m_ptArCenter[nHit].x;
			float fDY = fY - m_ptArCenter[nHit].y;
			
			if(fDX == 0.0f)
			{
				if(fDY >= 0.0f)
				{
					fAngle = 90.0f;
				}
				else
				{
					fAngle = -90.0f;
				}
			}
			else
			{
				// atan only covers -90 to 90, so points left of the centre get 180 added. For
				// example, dx = -10 and dy = 10 gives -45 + 180 = 135.
				fAngle = (float) (180.0f * Math.atan(fDY / fDX) / Math.PI);
				if(fDX < 0.0f)
					fAngle += 180.0f;
			}
		}
		
		return fAngle;
	}
	
	private float m_fLastHitAngle = -9999.0f;
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int nHitUp;
		
		// A press in the outer ring of a track that has data starts rotation; a press in the inner
		// zone, or on a track with no data, arms tap, drag and long-click detection instead.
		if(event.getAction() == MotionEvent.ACTION_DOWN)
		{
			m_nHitDown = HitTest(event.getX(), event.getY()); 
			m_ptDown.x = -9999.0f;
			m_ptDown.y = -9999.0f;
			
			if(m_nHitDown != -1)
			{
				double dLeng = Math.sqrt(Math.pow(event.getX() - m_ptArCenter[m_nHitDown].x, 2) + 
						                 Math.pow(event.getY() - m_ptArCenter[m_nHitDown].y, 2));
				// Reads the player here, so SetNativePlayer must already have been called before
				// any press lands on a track.
				if(dLeng >= m_fRadius * 0.5f && m_cPlayer.GetDataCount(m_nHitDown) > 0)
				{
					m_fLastHitAngle = getAngle(event.getX(), event.getY());
				}
				else
				{
					m_fLastHitAngle = -9999.0f;
					
					m_ptDown.x = event.getX();
					m_ptDown.y = event.getY();
					
					removeCallbacks(m_cLongClickRunnable);
					postDelayed(m_cLongClickRunnable, 1000);
				}
			}
			else
			{
				m_fLastHitAngle = -9999.0f;
			}
		}
		
		if(event.getAction() == MotionEvent.ACTION_MOVE)
		{
			if(m_fLastHitAngle != -9999.0f)
			{
				float fAngle = getAngle(event.getX(), event.getY());
				if(fAngle != -9999.0f)
				{
					// The delta is wrapped into -180..180 so that crossing the 270/-90 seam is not
					// taken as a near full turn. For example, going from 265 to -85 gives -350,
					// which becomes +10.
					float fDeltaAngle = fAngle - m_fLastHitAngle;
					m_fLastHitAngle = fAngle;				
					if(fDeltaAngle > 180.0f)
						fDeltaAngle -= 360.0f;
					if(fDeltaAngle < -180.0f)
						fDeltaAngle += 360.0f;
					
					// The shift is scaled against 1080 and negated, then truncated toward zero.
					// For example, a 10 degree clockwise move on a track with 108000 data points
					// gives a shift of -1000.
					int nShift = (int) (-fDeltaAngle * m_cPlayer.GetDataCount(m_nHitDown) / 1080.0f);			
					m_cPlayer.setTrackShift(m_nHitDown, m_cPlayer.getTrackShift(m_nHitDown) + nShift);
				}
			}
			else
			{
	    		m_fLastHitAngle = -9999.0f;
			}
			
			// Only when not rotating: the first move more than half a radius from the press point
			// cancels the long click and starts dragging the pressed track's loop at the finger.
			if(m_fLastHitAngle == -9999.0f)
			{
				double dLeng = Math.sqrt(Math.pow(event.getX() - m_ptDown.x, 2) + 
		                 				 Math.pow(event.getY() - m_ptDown.y, 2));
				if(dLeng > 0.5f * m_fRadius)
		    	{
					removeCallbacks(m_cLongClickRunnable);
					m_nHitDrag = m_nHitDown;
					m_ptDrag.x = event.getX();
					m_ptDrag.y = event.getY();
		    	}
				
				// The delete zone appears only once a drag is under way and more than 500 ms have
				// passed since the press.
				if(event.getEventTime() - event.getDownTime() > 500 && m_nHitDrag != -1)
					m_bDrawDelete = true;
			}

			Redraw(false);
		}
		
		if(event.getAction() == MotionEvent.ACTION_UP)
		{
			nHitUp = HitTest(event.getX(), event.getY());
			
			// Releasing after a rotation raises no callback; only tap and drag gestures are
			// reported.
			if(m_fLastHitAngle == -9999.0f)
			{
		    	// A press shorter than one second on the same track counts as a click; ending on a
		    	// different track reports a move from one track to the other.
		    	if(event.getEventTime() - event.getDownTime() < 1000)
		    	{
		    		if(m_nHitDown == nHitUp)
		    		{
		    			if(m_nHitDown != -1)
							if(m_cListener != null)
								m_cListener.trackClicked(nHitUp);
		    		}
		    		else
		    		{
		    			if(m_nHitDown != -1 && nHitUp != -1)
							if(m_cListener != null)
								m_cListener.trackDragged(m_nHitDown, nHitUp);
		    		}
		    	}
		    	else
		    	{
		    		// Releasing on the same track after a second or more reports nothing here,
		    		// since the long-click runnable has already fired.
		    		if(m_nHitDown == nHitUp)
		    		{
		    			if(m_nHitDown != -1)
		    			{
		    			}
		    		}
		    		else
		    		{
		    			if(m_nHitDown != -1 && nHitUp != -1)
							if(m_cListener != null)
								m_cListener.trackDragged(m_nHitDown, nHitUp);
		    		}				
		    	}
		    	
		    	// Releasing outside every track but inside the delete zone at the top asks the
		    	// listener to delete the pressed track.
		    	if(nHitUp == -1)
		    	{
		    		if(m_rcDelete.contains((int)(event.getX()), (int)(event.getY())))
					{
		    			if(m_cListener != null && m_nHitDown != -1)
							m_cListener.trackDelete(m_nHitDown);
					}
		    	}
			}
			
			// Resets all gesture state, so the next ACTION_DOWN starts fresh even after a
			// rotation, and drops a long click still pending from this press.
			removeCallbacks(m_cLongClickRunnable);
			m_bDrawDelete = false;
			m_nHitDown = -1;
			m_nHitDrag = -1;
			m_fLastHitAngle = -9999.0f;

			Redraw(true);
		}
        			
		return true;
	}
	
	public void SetOnMainActionListener(OnMainViewActionListener cListener)
	{
		m_cListener = cListener;
	}
	
	private NativePlayer m_cPlayer = null;
	private OneSample [] m_cArSamples = null;
	
	/**
	 * Keeps the player's sample array for the renderer's per-frame duration, pause and angle
	 * reads.
	 */
	public void SetNativePlayer(NativePlayer cPlayer)
	{
		m_cPlayer = cPlayer;
		m_cArSamples = m_cPlayer.getSamples();
	}
	
	private boolean m_bDrawDelete = false;
	private RectF m_rcDelete = new RectF();
	
	/**
	 * Runs on the GL thread. onSurfaceCreated builds the programs, buffers, textures and view
	 * matrix; onSurfaceChanged fits the projection and scene bounds to the surface; onDrawFrame
	 * draws background, circles, loops, play positions and metronome in that order.
	 */
	private class GLES20Renderer implements GLSurfaceView.Renderer
	{
	    private float[] mViewMatrix = new float [16];
	    private float[] mProjectMatrix = new float [16];
	    private float[] mModelMatrix = new float[16];
	    private float[] mMatrix = new float[16];

	    private static final int POSITION_COUNT = 3;
	    private static final int TEXTURE_COUNT = 2;
	    /**
	     * Each vertex is 3 position floats plus 2 texture floats, so the stride is 20 bytes.
	     */
	    private static final int STRIDE = (POSITION_COUNT + TEXTURE_COUNT) * 4;

	    private FloatBuffer m_cVertexBG;
	    private FloatBuffer m_cVertexCenterLoop;
	    private int m_nBGProgram;
	    private int m_nLoopProgram;
	    private int m_nMetronomeProgram;
	    private int m_nLightProgram;
	    private int aMetronomeRectLocation;
	    private int uCenterMetronomeLocation;
	    private int u_MetronomeMatrixLocation;
	    private int uMatrixLocation;
	    private int u_LightMatrixLocation;
	    private int uTextureUnitLocation;
	    private int uResolutionMetronomeLocation;

	    private int aPositionLocation;
	    private int aTextureLocation;
	    private int aValueLocation;
	    private int uCenterLocation;
	    private int uMatrixLoopLocation;
	    private int uColorLocation;
	    private int uAngleLocation;
	    private int uRadiusLocation;
	    private int uAmplitudeLocation;
	    private int aLightLocation;
	    private int uColorLightLocation;
	    private int uCenterLightLocation;
	    private int uRadiusLightLocation;
	    private int uAngleLightLocation;
	    private int uResolutionLightLocation;

	    private int m_nTextureBG;
	    private int m_nTextureCircleBG;
	    private int m_nTextureDelete;

	    @Override
	    public void onSurfaceCreated(GL10 gl, EGLConfig config)
	    {
	        Log.e("Looper", "onSurfaceCreated");
	
	        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
	        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
	        
	        // Programs must exist before their locations are queried, and the vertex buffer must
	        // exist before bindData points attributes at it.
	        createAndUseProgram();
	        getLocations();
	        prepareData();
	        createViewMatrix();
	        bindData();
	        
	        // Alpha blending lets the paused loops (alpha 0.5) and the textures blend over the
	        // background.
	        GLES20.glEnable(GLES20.GL_ALPHA);
	        GLES20.glEnable(GLES20.GL_BLEND);
	        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	    }

	    void prepareData()
	    {
	    	float radius = 3.0f / 8.0f;
	    	
	        // Twelve vertices drawn as three 4-vertex strips: 0-3 is the full-scene background,
	        // 4-7 the circle quad of ±3/8 that DrawOneCircle translates, and 8-11 the delete
	        // button. Vertex i has its x at float 5i and its y at 5i + 1.
	        float[] vertices = new float[] 
	                {
	        		//  x     y      z       s     t
	        		 -1.0f, 1.0f, 1.0f,  0.0f, 0.0f, // 0
	        		 -1.0f, -1.0f, 1.0f,  0.0f, 1.0f,
		              1.0f, 1.0f, 1.0f,  1.0f, 0.0f,	
	                 1.0f, -1.0f, 1.0f,  1.0f, 1.0f, //    3
	       		    	     
		             // Center shapes
		             -radius, radius, 1.0f, 0.0f, 0.0f,
	        		 -radius, -radius, 1.0f, 0.0f, 1.0f,
		             radius, radius, 1.0f, 1.0f, 0.0f,    
		             radius, -radius, 1.0f, 1.0f, 1.0f,     
		             
		             // Delete button
		             -0.3f, 1.0f, 1.0f, 0.0f, 0.0f,
		             -0.3f, 0.75f, 1.0f, 0.0f, 1.0f,
		             0.3f, 1.0f, 1.0f, 1.0f, 0.0f,    
		             0.3f, 0.75f, 1.0f, 1.0f, 1.0f
	        	};
	                
	        m_cVertexBG = ByteBuffer.allocateDirect(vertices.length * 4)
	                .order(ByteOrder.nativeOrder())
	                .asFloatBuffer();
	            
	        m_cVertexBG.put(vertices);


	        // Each texture is kept bound on its own unit, 0 for background, 1 for circle and 2 for
	        // delete, so drawing only needs to choose the unit through u_TextureUnit.
	        m_nTextureBG = TextureUtils.loadTexture(getContext(), R.drawable.background);
	        m_nTextureCircleBG = TextureUtils.loadTexture(getContext(), R.drawable.circle);
	        m_nTextureDelete = TextureUtils.loadTexture(getContext(), R.drawable.delete);
	        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
	        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_nTextureBG);
	        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
	        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_nTextureCircleBG);
	        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
	        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_nTextureDelete);
	    }

	    private void createAndUseProgram()
	    {
	    	int vertexShaderId = ShaderUtils.createShader(getContext(), GLES20.GL_VERTEX_SHADER, R.raw.vertex_shader);
	        int fragmentShaderId = ShaderUtils.createShader(getContext(), GLES20.GL_FRAGMENT_SHADER, R.raw.fragment_shader);
	        m_nBGProgram = ShaderUtils.createProgram(vertexShaderId, fragmentShaderId);

	        Log.e("Looper", "Creating loop program");
	        vertexShaderId = ShaderUtils.createShader(getContext(), GLES20.GL_VERTEX_SHADER, R.raw.loop_vertex);
	        fragmentShaderId = ShaderUtils.createShader(getContext(), GLES20.GL_FRAGMENT_SHADER, R.raw.loop_fragment);
	        m_nLoopProgram = ShaderUtils.createProgram(vertexShaderId, fragmentShaderId);

	        Log.e("Looper", "Creating light program");
	        vertexShaderId = ShaderUtils.createShader(getContext(), GLES20.GL_VERTEX_SHADER, R.raw.light_vertex);
	        fragmentShaderId = ShaderUtils.createShader(getContext(), GLES20.GL_FRAGMENT_SHADER, R.raw.light_fragment);
	        m_nLightProgram = ShaderUtils.createProgram(vertexShaderId, fragmentShaderId);

	        Log.e("Looper", "Creating metronome program");
	        vertexShaderId = ShaderUtils.createShader(getContext(), GLES20.GL_VERTEX_SHADER, R.raw.metronome_vertex);
	        fragmentShaderId = ShaderUtils.createShader(getContext(), GLES20.GL_FRAGMENT_SHADER, R.raw.metronome_fragment);
	        m_nMetronomeProgram = ShaderUtils.createProgram(vertexShaderId, fragmentShaderId);
	    }

	    private void getLocations()
	    {
	        aPositionLocation = GLES20.glGetAttribLocation(m_nBGProgram, "a_Position");
	        aTextureLocation = GLES20.glGetAttribLocation(m_nBGProgram, "a_Texture");
	        uTextureUnitLocation = GLES20.glGetUniformLocation(m_nBGProgram, "u_TextureUnit");
	        uMatrixLocation = GLES20.glGetUniformLocation(m_nBGProgram, "u_Matrix");
	        
	        uColorLocation = GLES20.glGetUniformLocation(m_nLoopProgram, "u_Color");
	        aValueLocation = GLES20.glGetAttribLocation(m_nLoopProgram, "a_ValueAngle");
	        uCenterLocation = GLES20.glGetUniformLocation(m_nLoopProgram, "u_Center");
	        uMatrixLoopLocation = GLES20.glGetUniformLocation(m_nLoopProgram, "u_Matrix");
	        uAngleLocation = GLES20.glGetUniformLocation(m_nLoopProgram, "u_Angle");
	        uRadiusLocation = GLES20.glGetUniformLocation(m_nLoopProgram, "u_Radius");
	        uAmplitudeLocation = GLES20.glGetUniformLocation(m_nLoopProgram, "u_Amplitude");

	        aLightLocation = GLES20.glGetAttribLocation(m_nLightProgram, "a_Position");
	        u_LightMatrixLocation = GLES20.glGetUniformLocation(m_nLightProgram, "u_Matrix");
	        uColorLightLocation = GLES20.glGetUniformLocation(m_nLightProgram, "u_Color");
	        uCenterLightLocation = GLES20.glGetUniformLocation(m_nLightProgram, "u_Center");
	        uRadiusLightLocation = GLES20.glGetUniformLocation(m_nLightProgram, "u_Radius");
	        uAngleLightLocation = GLES20.glGetUniformLocation(m_nLightProgram, "u_Angle");
	        uResolutionLightLocation = GLES20.glGetUniformLocation(m_nLightProgram, "u_Resolution");

	        aMetronomeRectLocation = GLES20.glGetAttribLocation(m_nMetronomeProgram, "a_Position");
	        uCenterMetronomeLocation = GLES20.glGetUniformLocation(m_nMetronomeProgram, "u_Center");
	        u_MetronomeMatrixLocation = GLES20.glGetUniformLocation(m_nMetronomeProgram, "u_Matrix");
	        uResolutionMetronomeLocation = GLES20.glGetUniformLocation(m_nMetronomeProgram, "u_Resolution");
	    }

	    private void bindData()
	    {
	        // Background Data
	        m_cVertexBG.position(0);
	        // These are client-side arrays that GL reads at draw time, so the later writes made by
	        // createProjectionMatrix into m_cVertexBG take effect without rebinding.
	        GLES20.glVertexAttribPointer(aPositionLocation, POSITION_COUNT, GLES20.GL_FLOAT, false, STRIDE, m_cVertexBG);
	        GLES20.glEnableVertexAttribArray(aPositionLocation);    

	        m_cVertexBG.position(POSITION_COUNT);
	        GLES20.glVertexAttribPointer(aTextureLocation, TEXTURE_COUNT, GLES20.GL_FLOAT, false, STRIDE, m_cVertexBG);
	        GLES20.glEnableVertexAttribArray(aTextureLocation);

	        // Metronome
	        m_cVertexBG.position(0);
	        // The metronome draws the background quad positions, so each flash covers the whole
	        // scene.
	        GLES20.glVertexAttribPointer(aMetronomeRectLocation, POSITION_COUNT, GLES20.GL_FLOAT, false, STRIDE, m_cVertexBG);
	        GLES20.glEnableVertexAttribArray(aMetronomeRectLocation);
	    }

	    private void createProjectionMatrix(int width, int height)
	    {
	        float ratio;
	        float left = -1.0f;
	        float right = 1.0f;
	        float bottom = -1.0f;
	        float top = 1.0f;
	        float near = 2.0f;
	        float far = 12.0f;

	        // The short side of the scene stays at ±1 and the long side is stretched by the aspect
	        // ratio. For example, 1080×1920 gives ratio 1.778, so top is 1.778 and bottom is
	        // -1.778, and the background corners are moved to match.
	        if(width > height)
	        {
	            ratio = (float) width / height;
	            left *= ratio;
	            right *= ratio;
	            
	            m_cVertexBG.position(0);
	            m_cVertexBG.put(left);
	            m_cVertexBG.position(5);
	            m_cVertexBG.put(left);
	            m_cVertexBG.position(10);
	            m_cVertexBG.put(right);
	            m_cVertexBG.position(15);
	            m_cVertexBG.put(right);
	        }
	        else
	        {
	            ratio = (float) height / width;
	            bottom *= ratio;
	            top *= ratio;
	            
	            m_cVertexBG.position(1);
	            m_cVertexBG.put(top);
	            m_cVertexBG.position(6);
	            m_cVertexBG.put(bottom);
	            m_cVertexBG.position(11);
	            m_cVertexBG.put(top);
	            m_cVertexBG.position(16);
	            m_cVertexBG.put(bottom);
	            
	            // Floats 41, 46, 51 and 56 are the y values of the delete-button vertices, which
	            // keeps the button 0.25 tall at the top edge of the stretched scene.
	            m_cVertexBG.position(41);
	            m_cVertexBG.put(top);
	            m_cVertexBG.position(46);
	            m_cVertexBG.put(top - 0.25f);
	            m_cVertexBG.position(51);
	            m_cVertexBG.put(top);
	            m_cVertexBG.position(56);
	            m_cVertexBG.put(top - 0.25f);
	        }

	        m_cVertexBG.position(0);
	
	        // The vertices lie at z = 1 and the eye at z = 7, a distance of 6, which falls within
	        // the near 2 and far 12 planes.
	        Matrix.orthoM(mProjectMatrix, 0, left, right, bottom, top, near, far);
	    }

	    private void createViewMatrix() {
	        // point the camera is looking at
	        float centerX = 0.0f;
	        float centerY = 0.0f;
	        float centerZ = 0.0f;

	        // point the camera is looking from
	        float eyeX = 0;
	        float eyeY = 0;
	        float eyeZ = 7;

	        // vector that describes the direction our head is pointing
	        float upX = 0.0f;
	        float upY = 1.0f;
	        float upZ = 0.0f;

	        // create view matrix
	        Matrix.setLookAtM(mViewMatrix, 0, eyeX, eyeY, eyeZ, centerX, centerY, centerZ, upX, upY, upZ);
	    }

	   private void bindMatrix(int nLocation)
	   {
		   // Builds projection × view × model in mMatrix, which is then uploaded to the uniform at
		   // the given location of the program currently in use.
		   Matrix.multiplyMM(mMatrix, 0, mViewMatrix, 0, mModelMatrix, 0);
	       Matrix.multiplyMM(mMatrix, 0, mProjectMatrix, 0, mMatrix, 0);
	       GLES20.glUniformMatrix4fv(nLocation, 1, false, mMatrix, 0);
	   }
	   
	   @Override
	    public void onDrawFrame(GL10 gl) 
	    {
	        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

	        // DrawCircles draws its circles with this program without switching to it, so this
	        // call must come first.
	        GLES20.glUseProgram(m_nBGProgram);
	        Matrix.setIdentityM(mModelMatrix, 0);
	        bindMatrix(uMatrixLocation);
	        GLES20.glUniform1i(uTextureUnitLocation, 0);
	        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	        
	        DrawCircles();
	        
	        DrawLoopPlayPos();
	        
	        DrawMetronome();
	    }
	   
	   private void DrawLoopPlayPos()
	   {
		   float x, y, fLeft, fTop, fRight, fBottom;
		 		
		   GLES20.glUseProgram(m_nLightProgram);
		   
		   // The background quad corners give the scene bounds used to map
		   // view coordinates into the scene
		   
		   Matrix.setIdentityM(mModelMatrix, 0);
		   bindMatrix(u_LightMatrixLocation);
		   
		   // Reads the scene bounds back from the background corners: x of vertex 0 and 2 for left
		   // and right, and y of vertex 0 and 1 for top and bottom.
		   m_cVertexBG.position(0);
	       fLeft = m_cVertexBG.get();
	       m_cVertexBG.position(1); 
	       fTop = m_cVertexBG.get();
	       m_cVertexBG.position(10);
	       fRight = m_cVertexBG.get();
	       m_cVertexBG.position(6);
	       fBottom = m_cVertexBG.get(); 
	       
		   m_cVertexBG.position(0);
	       GLES20.glVertexAttribPointer(aLightLocation, POSITION_COUNT, GLES20.GL_FLOAT, false, STRIDE, m_cVertexBG);
	       GLES20.glEnableVertexAttribArray(aLightLocation);
	       
	       for(int n = 0; n < m_ptArCenter.length; n ++)
	       {		
			   // Tracks whose sample duration is under 10 get no play-position overlay.
			   if(m_cArSamples[n].GetDuration() < 10)
				   continue;
			   
			   // Maps view pixels into the scene. For example, with width 1080 and left/right at
			   // ±1, x = 270 maps to -1 + 2 × 0.25 = -0.5; y is flipped because pixel y grows
			   // downward.
			   x = fLeft + (fRight - fLeft) * m_ptArCenter[n].x / m_nWidth;
		       y = fTop - (fTop - fBottom) * m_ptArCenter[n].y / m_nHeight; 
			   
			   GLES20.glUniform1f(uAngleLightLocation, m_cArSamples[n].getAngle());
			   if(n % 2 == 0)
			   {
		           GLES20.glUniform4f(uColorLightLocation, 0.5f, 1.0f, 1.0f,
		        		   m_cArSamples[n].isPaused() ? 0.5f : 1.0f);
			   }
			   else
			   {
		           GLES20.glUniform4f(uColorLightLocation, 0.929f, 0.588f, 0.20f,
		        		   m_cArSamples[n].isPaused() ? 0.5f : 1.0f);
			   }
	           GLES20.glUniform4f(uCenterLightLocation, x, y, 2.05f, 1.0f);
	           GLES20.glUniform1f(uRadiusLightLocation, 0.355f);
	           GLES20.glUniform2f(uResolutionLightLocation, m_nWidth, m_nHeight);
	           
	           GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	       }	        	        	        	
	   }
	   
	   private void DrawCircles()
	   {
		   int n, nCount;
		   float x, y, fLeft, fTop, fRight, fBottom;
		   float fAlpha;
		   
		   m_cVertexBG.position(0);
	       fLeft = m_cVertexBG.get();
	       m_cVertexBG.position(1); 
	       fTop = m_cVertexBG.get();
	       m_cVertexBG.position(10);
	       fRight = m_cVertexBG.get();
	       m_cVertexBG.position(6);
	       fBottom = m_cVertexBG.get(); 
	       
	       for(n = 0; n < m_ptArCenter.length; n ++)
	       {		        
	    	   x = fLeft + (fRight - fLeft) * m_ptArCenter[n].x / m_nWidth;
	           y = fTop - (fTop - fBottom) * m_ptArCenter[n].y / m_nHeight;
	    	   DrawOneCircle(x, y);
	       }	        	        	        	
	       
	       // The BG program is still in use here, so only the texture unit changes to 2 and
	       // vertices 8-11 draw the button.
	       if(m_bDrawDelete)
	       {
	    	   Matrix.setIdentityM(mModelMatrix, 0);
	    	   bindMatrix(uMatrixLocation);
	    	   GLES20.glUniform1i(uTextureUnitLocation, 2);
		       GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 8, 4);
	       }

	       // Draw loops
	       GLES20.glLineWidth(1.0f);
	       GLES20.glUseProgram(m_nLoopProgram);
	       for(n = 0; n < m_ptArCenter.length; n ++)
	       {
			   if(m_cArSamples[n].GetDuration() < 10)
				   continue;
			   
	    	   x = fLeft + (fRight - fLeft) * m_ptArCenter[n].x / m_nWidth;
	           y = fTop - (fTop - fBottom) * m_ptArCenter[n].y / m_nHeight;

	           nCount = m_nArLoopCount[n];
	           // SetSample always stores 1080 points, so this skips only tracks that have no ring
	           // yet.
	           if(m_fArLoops[n] == null || nCount <= 10)
	        	   continue;
	           
	           m_fArLoops[n].position(0);
		       GLES20.glVertexAttribPointer(aValueLocation, 2, GLES20.GL_FLOAT, false, 8, m_fArLoops[n]);
		       GLES20.glEnableVertexAttribArray(aValueLocation);
		       
	    	   Matrix.setIdentityM(mModelMatrix, 0);
	    	   bindMatrix(uMatrixLoopLocation);
	    	   // The track shift as a fraction of the data is turned into degrees of rotation. For
	    	   // example, a shift of 250 out of 1000 gives 90, so u_Angle is 180.
	    	   fAlpha = 360.0f * m_cPlayer.getTrackShift(n) / m_cPlayer.GetDataCount(n);
	           GLES20.glUniform1f(uAngleLocation, 90.0f + fAlpha);
	           GLES20.glUniform4f(uCenterLocation, x, y, 0.0f, 1.0f);
	           GLES20.glUniform1f(uRadiusLocation, 0.25f);
	           GLES20.glUniform1f(uAmplitudeLocation, 0.075f);
	           if(n % 2 == 0)
	           {
	                GLES20.glUniform4f(uColorLocation, 0.5f, 1.0f, 1.0f, 
	                		m_cArSamples[n].isPaused() ? 0.5f : 1.0f);
	           }
	           else
	           {
	        	    GLES20.glUniform4f(uColorLocation, 0.929f, 0.588f, 0.20f,
	        	    		m_cArSamples[n].isPaused() ? 0.5f : 1.0f);
	           }
	  	       // Even tracks are cyan and odd tracks orange; a paused sample is drawn at half
	  	       // alpha.
	  	       GLES20.glDrawArrays(GLES20.GL_LINE_LOOP, 0, nCount);
	       }
	       // The dragged track's loop follows the finger at full alpha, drawn as an open strip.
	       // The index is read once, since the UI thread resets it to -1 when the finger lifts.
	       int nDrag = m_nHitDrag;
	       if(nDrag != -1)
	       {
	           nCount = m_nArLoopCount[nDrag];
	           if(m_fArLoops[nDrag] == null || nCount <= 10)
	        	   return;

	    	   // The dragged copy is centred on the last finger position, not on the track centre.
	    	   x = fLeft + (fRight - fLeft) * m_ptDrag.x / m_nWidth;
	           y = fTop - (fTop - fBottom) * m_ptDrag.y / m_nHeight;
	           
	           m_fArLoops[nDrag].position(0);
		       GLES20.glVertexAttribPointer(aValueLocation, 2, GLES20.GL_FLOAT, false, 8, m_fArLoops[nDrag]);
		       GLES20.glEnableVertexAttribArray(aValueLocation);

		       Matrix.setIdentityM(mModelMatrix, 0);
		       bindMatrix(uMatrixLoopLocation);
		       fAlpha = 360.0f * m_cPlayer.getTrackShift(nDrag) / m_cPlayer.GetDataCount(nDrag);
		       GLES20.glUniform1f(uAngleLocation, 90.0f + fAlpha);
		       if(nDrag % 2 == 0)
		       {
		            GLES20.glUniform4f(uColorLocation, 0.5f, 1.0f, 1.0f, 
		            		1.0f);
		       }
		       else
		       {
		        	GLES20.glUniform4f(uColorLocation, 0.929f, 0.588f, 0.20f,
		        			1.0f);
		       }
		       GLES20.glUniform4f(uCenterLocation, x, y, 0.0f, 1.0f);
		       GLES20.glUniform1f(uRadiusLocation, 0.25f);
	  	       GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, 0, nCount);
	       }	        	        	        	 
	   }
	   
	   private void DrawOneCircle(float fX, float fY)
	   {
		   Matrix.setIdentityM(mModelMatrix, 0);
		   // The circle quad (vertices 4-7) is moved to the scene-space centre of a track; no
		   // program is chosen here, so it uses the one already in use.
		   Matrix.translateM(mModelMatrix, 0, fX, fY, 0);
		   bindMatrix(uMatrixLocation);
	       GLES20.glUniform1i(uTextureUnitLocation, 1);
	       GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 4, 4);
	   }

	   private void DrawMetronome()
	   {
		   // Nothing is drawn unless SetBeat(true) has been called since the last flash.
		   if(!m_bBeat)
			   return;

		   GLES20.glUseProgram(m_nMetronomeProgram);
	        
	    	Matrix.setIdentityM(mModelMatrix, 0);
	    	bindMatrix(u_MetronomeMatrixLocation);
		           
		    GLES20.glUniform2f(uResolutionMetronomeLocation, m_nWidth, m_nHeight);
		    for(int n = 0; n < m_ptArCenter.length; n ++)
		    {
		        // Unlike the other passes, this sends pixel centres together with the view
		        // resolution instead of scene coordinates.
		        GLES20.glUniform2f(uCenterMetronomeLocation, m_ptArCenter[n].x, m_ptArCenter[n].y);	            
		        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		    }
		    
		    // The metronome flash is drawn for one frame only, after each SetBeat(true).
		    m_bBeat = false;
	   }
	   
	    @Override
	    public void onSurfaceChanged(GL10 gl, int width, int height) {
	        // After the projection is rebuilt, the pixel sizes are replaced with the surface size,
	        // so the pixel-to-scene mapping in the draw passes divides by the same dimensions as
	        // the viewport.
	        GLES20.glViewport(getLeft(), getTop(), width, height);

	        createProjectionMatrix(width, height);
	        
	        m_nWidth = width;
	        m_nHeight = height;
	    }	    
	}

	private GLES20Renderer mRenderer;  
}
