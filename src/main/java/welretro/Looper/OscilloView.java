/*
 * Records a loop from the microphone and shows it on a circular oscilloscope drawn with OpenGL ES
 * 2.0. The view draws a textured background square and, on top of it, a line strip whose vertices
 * are (sample value, angle) pairs. A recording thread calls SetMaxLeng once to size the vertex
 * buffer, then calls AddSample repeatedly; each call appends pairs and asks for a frame. The
 * renderer runs on the GL thread and reads the same buffer and the volatile count in onDrawFrame,
 * so it draws only pairs that have already been published. Frames are drawn on demand, so nothing
 * is redrawn until a sample arrives, the view is measured or onDraw runs.
 */
package welretro.Looper;

import android.content.Context;
import android.graphics.Canvas;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.AttributeSet;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class OscilloView extends GLSurfaceView
{
    private int m_nHeight = 0;
    private int m_nWidth = 0;
    /**
     * Vertex data shared with the GL thread: interleaved (sample, angle) floats, two per sample,
     * in native byte order so GL can read them straight from the direct buffer.
     */
    private FloatBuffer frameVertices;
    /**
     * Number of samples that one full 360-degree turn is spread over.
     */
    private int m_nMaxPathSize = 0;    
    /**
     * Angle of the next sample. It carries over between AddSample calls so that consecutive chunks
     * continue one sweep, and it starts at -90.
     */
    private float m_fLastAngle = -90;
    /**
     * Floats written so far, two per sample. It is volatile because the recording thread writes it
     * and the GL thread reads it to size the draw.
     */
    private volatile int m_nCount = 0;
    /**
     * Buffer capacity in floats, which is twice the sample count.
     */
    private int m_nMaxCount = 0;

    private GLES20Renderer m_cRenderer = null;
    /**
     * Track index; whether it is odd or even picks the line colour.
     */
    private int m_nTrack = 0;
        
    public OscilloView(Context context) 
    {
        super(context);
        Initialize();
    }
        
    public OscilloView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        Initialize();
    }  
    
    /**
     * The ES 2.0 context must be requested before setRenderer. In when-dirty mode a frame is drawn
     * only after requestRender.
     */
    private void Initialize()
    {
        setEGLContextClientVersion(2);
        m_cRenderer = new GLES20Renderer();
        setRenderer(m_cRenderer);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    @Override
    protected void onDraw(Canvas canvas) 
    {
        super.onDraw(canvas);
        Redraw(false);
    }
    
    /**
     * bForce is not read; each call only queues one frame on the GL thread.
     */
    public void Redraw(boolean bForce)
    {
        requestRender();
    }
    
    public void SetTrackNumber(int nNumber)
    {
        m_nTrack = nNumber;
    }
    
    /**
     * Resets the count and allocates a new direct buffer of nMaxSamples * 2 floats * 4 bytes; for
     * example, 88200 samples give 705600 bytes. It must run before AddSample, because AddPath
     * writes into this buffer. The start angle is not reset here.
     */
    public void SetMaxLeng(int nMaxSamples)
    {
        m_nMaxPathSize = nMaxSamples;
        m_nCount = 0;
        m_nMaxCount = nMaxSamples*2;
        ByteBuffer buff = ByteBuffer.allocateDirect(nMaxSamples*4*2);
        buff.order(ByteOrder.nativeOrder());
        frameVertices = buff.asFloatBuffer();     
    }
    
    public void SetLastAngle(float fAngle)
    {
        m_fLastAngle = fAngle;
    }
    
    /**
     * Exceptions from AddPath are swallowed, so a render is still requested even when the samples
     * could not be stored.
     */
    public void AddSample(short[] shArSample, int nCount)
    {
        try
        {
            AddPath(shArSample,nCount);
        }
        catch (Exception ex)
        {
        }
        requestRender();
    }
    
    /**
     * Each sample becomes two floats: its raw short value and the current angle. The angle then
     * grows by 360 / m_nMaxPathSize degrees. With m_nMaxPathSize = 88200 the step is about 0.0041
     * degrees, so a full buffer covers one full turn from the start angle. When the buffer fills,
     * the rest of the chunk is dropped.
     */
    private void AddPath(short[] shArSample,int nCount) 
    {
        if (shArSample == null || shArSample.length == 0)
            return;
        float fAngle = 360f/m_nMaxPathSize;
        float fNewAngle = m_fLastAngle;
        // Works on a local copy and stores the count only after the floats are written. Because
        // the volatile write comes after the puts, the GL thread never draws pairs that are not
        // yet filled.
        int nCurCount = m_nCount;
        for (int i=0;i<nCount;i++)
        {
            frameVertices.put(nCurCount++,shArSample[i]);
            frameVertices.put(nCurCount++,fNewAngle);
            fNewAngle+=fAngle;
            // Checked only after both floats of a pair are written, so the count stays even.
            if (nCurCount >= m_nMaxCount)
                break;           
        }
        m_fLastAngle = fNewAngle;
        m_nCount = nCurCount;
    }   
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Takes the offered sizes as they are, whatever the measure-spec mode.
        m_nHeight = MeasureSpec.getSize(heightMeasureSpec);
        m_nWidth = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(m_nWidth, m_nHeight);
        requestRender();
    }
    
    /**
     * Runs on the GL thread. onSurfaceCreated builds both programs, the background quad and the
     * view matrix; onSurfaceChanged sets the viewport and the projection; onDrawFrame draws the
     * quad and then the sample line.
     */
    private class GLES20Renderer implements GLSurfaceView.Renderer
    {
        
        private int m_nLoopProgram;
        private int uMatrixLoopLocation;

        private int uColorLocation;

        private int aPointPosLocation;
        private int aValueLocation;
        private int uCenterLocation;
        private int uAngleLocation;
        private int uRadiusLocation;
        private int uAmplitudeLocation;        

        private int m_nCircleProgram;        
        private FloatBuffer m_cCircleCoord;
        private int m_nTextureCircle;
        
        private int m_nUTextureUnitLoc;
        private int m_nUMatrixLoc;
        private int m_nAPositionLoc;
        private int m_nATextureLoc;

        private float[] mViewMatrix = new float[16];
        private float[] mProjectMatrix = new float[16];
        private float[] mModelMatrix = new float[16];        
        
        private float[] mMatrix = new float[16];
        
        /**
         * Compiles two programs: one for the sample line and one for the textured background
         * square.
         */
        private void createAndUseProgram() 
        {
            int vertexShaderId = ShaderUtils.createShader(getContext(), GLES20.GL_VERTEX_SHADER,
                    R.raw.loop_vertex);
            int fragmentShaderId = ShaderUtils.createShader(getContext(), GLES20.GL_FRAGMENT_SHADER, 
                                                            R.raw.loop_fragment);
            m_nLoopProgram = ShaderUtils.createProgram(vertexShaderId, fragmentShaderId);
            
            vertexShaderId = ShaderUtils.createShader(getContext(), GLES20.GL_VERTEX_SHADER,
                    R.raw.vertex_shader);
            fragmentShaderId = ShaderUtils.createShader(getContext(), GLES20.GL_FRAGMENT_SHADER, 
                                                            R.raw.fragment_shader);
            m_nCircleProgram = ShaderUtils.createProgram(vertexShaderId, fragmentShaderId);            
        }
        
        /**
         * Besides looking up the locations, builds the background quad and binds its texture to
         * unit 3. onDrawFrame sets the quad's attribute pointers again each frame, because the
         * line program is used in between.
         */
        private void getLocations() 
        {
            uCenterLocation = GLES20.glGetUniformLocation(m_nLoopProgram, "u_Center");
            uMatrixLoopLocation  = GLES20.glGetUniformLocation(m_nLoopProgram, "u_Matrix");
            uAngleLocation = GLES20.glGetUniformLocation(m_nLoopProgram, "u_Angle");
            uRadiusLocation = GLES20.glGetUniformLocation(m_nLoopProgram, "u_Radius");
            uAmplitudeLocation = GLES20.glGetUniformLocation(m_nLoopProgram, "u_Amplitude");
            aValueLocation = GLES20.glGetAttribLocation(m_nLoopProgram, "a_ValueAngle");
            uColorLocation = GLES20.glGetUniformLocation(m_nLoopProgram, "u_Color");
            
            GLES20.glUseProgram(m_nCircleProgram);
            m_nAPositionLoc = GLES20.glGetAttribLocation(m_nCircleProgram, "a_Position");
            m_nATextureLoc = GLES20.glGetAttribLocation(m_nCircleProgram, "a_Texture");
            m_nUTextureUnitLoc = GLES20.glGetUniformLocation(m_nCircleProgram, "u_TextureUnit");
            m_nUMatrixLoc = GLES20.glGetUniformLocation(m_nCircleProgram, "u_Matrix");
            
            // Four triangle-strip vertices covering -1..1. Each vertex is x, y, z followed by u,
            // v, so the stride is 5 floats, or 20 bytes.
            float[] vBuffer = {
                    -1.0f,   1.0f,    1.0f,    0.0f,    0.0f,
                    -1.0f,   -1.0f,    1.0f,    0.0f,    1.0f,
                    1.0f,   1.0f,  1.0f,    1.0f,    0.0f,
                    1.0f,   -1.0f,   1.0f,    1.0f,    1.0f,
            };
            m_cCircleCoord = ByteBuffer.allocateDirect(vBuffer.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            m_cCircleCoord.put(vBuffer);
            m_nTextureCircle = TextureUtils.loadTexture(getContext(), R.drawable.circle);            
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_nTextureCircle);
            m_cCircleCoord.position(0);
            GLES20.glVertexAttribPointer(m_nAPositionLoc, 3, GLES20.GL_FLOAT, false, 4*5, m_cCircleCoord);
            GLES20.glEnableVertexAttribArray(m_nAPositionLoc);
            // Position 3 skips x, y and z, so the texture-coordinate pointer starts at the first
            // u.
            m_cCircleCoord.position(3);
            GLES20.glVertexAttribPointer(m_nATextureLoc, 2, GLES20.GL_FLOAT, false, 4*5, m_cCircleCoord);
            GLES20.glEnableVertexAttribArray(m_nATextureLoc);
        }
        
        /**
         * Width and height are not used, so the -1..1 square always fills the whole viewport. Near
         * 1 and far 12 enclose the quad at z = 1, which is 6 units from the eye set in
         * createViewMatrix.
         */
        private void createProjectionMatrix(int width,int height)
        {
            float fLeft = -1.0f;
            float fRight = 1.0f;
            float fBottom = -1.0f;
            float fTop = 1.0f;
            float fNear = 1.0f;
            float fFar = 12.0f;

            Matrix.orthoM(mProjectMatrix, 0, fLeft, fRight, fBottom, fTop, fNear, fFar);
        }
        
        private void createViewMatrix(){

            float fEyeX = 0.0f;
            float fEyeY = 0f;
            float fEyeZ = 7.0f;

            float fCenterX = 0.0f;
            float fCenterY = 0.0f;
            float fCenterZ = 0.0f;

            float fUpX = 0.0f;
            float fUpY = 1.0f;
            float fUpZ = 0.0f;

            Matrix.setLookAtM(mViewMatrix, 0, fEyeX, fEyeY, fEyeZ, fCenterX, fCenterY, 
                                fCenterZ, fUpX, fUpY, fUpZ);
        }
        
        /**
         * Multiplies projection by view only and uploads the result to whichever program is
         * active, so it must be called after glUseProgram.
         */
        private void bindMatrix(int nLocation)
        {
            Matrix.multiplyMM(mMatrix,0,mProjectMatrix,0,mViewMatrix,0);
            GLES20.glUniformMatrix4fv(nLocation, 1, false, mMatrix, 0);
        }
        
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config)
        {
            Log.e("Looper", "onSurfaceCreated");
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            
            createAndUseProgram();
            getLocations();
            createViewMatrix();
 
            // Standard source-alpha blending, so both the texture and the line are mixed with what
            // is already drawn according to their alpha.
            GLES20.glEnable(GLES20.GL_ALPHA);
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc (GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA); 
        }

        @Override
        public void onDrawFrame(GL10 gl) 
        {
            Log.e("Looper", "Ogl render "+m_nCount/2);
            try
            {
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT );
                GLES20.glUseProgram(m_nCircleProgram);
                Matrix.setIdentityM(mModelMatrix, 0);
                bindMatrix(m_nUMatrixLoc);
                
                m_cCircleCoord.position(0);
                GLES20.glVertexAttribPointer(m_nAPositionLoc, 3, GLES20.GL_FLOAT, false, 4*5, m_cCircleCoord);
                GLES20.glEnableVertexAttribArray(m_nAPositionLoc);
                m_cCircleCoord.position(3);
                GLES20.glVertexAttribPointer(m_nATextureLoc, 2, GLES20.GL_FLOAT, false, 4*5, m_cCircleCoord);
                GLES20.glEnableVertexAttribArray(m_nATextureLoc);
                
                // The sampler reads texture unit 3, where getLocations bound the circle texture.
                GLES20.glUniform1i(m_nUTextureUnitLoc, 3);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                
                GLES20.glUseProgram(m_nLoopProgram);
                GLES20.glLineWidth(5);
                bindMatrix(uMatrixLoopLocation);
                
                // These loop-shader uniforms are the same every frame; only the vertex data and
                // the count change between frames.
                GLES20.glUniform1f(uAngleLocation, 0);
                GLES20.glUniform4f(uCenterLocation, 0, 0, 1, 1);
                GLES20.glUniform1f(uRadiusLocation, 0.75f);
                GLES20.glUniform1f(uAmplitudeLocation, 0.2f);
                
                float fRed = 0.5f;
                float fGreen = 1.0f;
                float fBlue = 1.0f;
                // Odd track numbers draw in orange (0.929, 0.588, 0.2) and even ones in light cyan
                // (0.5, 1, 1).
                if (m_nTrack%2 != 0)
                {
                    fRed = 0.929f;
                    fGreen = 0.588f;
                    fBlue = 0.2f;                    
                }
                GLES20.glUniform4f(uColorLocation, fRed , fGreen, fBlue, 1);
                
                frameVertices.position(0);
                // With a stride of 8 bytes, each vertex reads one (sample, angle) pair as
                // a_ValueAngle.
                GLES20.glVertexAttribPointer(aValueLocation, 2, GLES20.GL_FLOAT, false, 2 * 4, frameVertices);
                GLES20.glEnableVertexAttribArray(aValueLocation);
                // Draws m_nCount / 2 vertices, one per stored sample; when the count is 0, nothing
                // is drawn.
                GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, 0, m_nCount/2);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }            
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) 
        {
            GLES20.glViewport(0, 0, width, height);
            createProjectionMatrix(width, height);
        }
    }
}
