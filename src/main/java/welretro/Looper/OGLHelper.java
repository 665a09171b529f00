/*
 * Draws 2D textured quads and unit-circle outlines and fills with OpenGL ES 1.0 fixed-function
 * client arrays, keeping the vertex and texture data in static buffers shared by every call.
 * LoadBitmaps uploads a list of bitmaps as textures whose names are stored by list position, and
 * DrawBitmap later draws one of them by that position over a rectangle, so it needs LoadBitmaps to
 * have run first. The circle methods build a ten-point cosine/sine table and the outline, fan and
 * colour buffers from it on first use, and the positioned overloads load a translate-and-scale
 * modelview matrix before drawing the unit circle.
 */
package welretro.Looper;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.List;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public class OGLHelper 
{
	/**
	 * Holds cos/sin pairs, so its 20 entries give ten unit-circle points; every circle buffer size
	 * and draw count below is derived from this length.
	 */
	private static float[] m_fArSinCos = new float[20];
	private static FloatBuffer m_circleVertices = null;
	private static FloatBuffer m_circleFillVertices = null;
	private static FloatBuffer m_circleColorVertices = null;
	private static List<RectF> m_cArTexRect = new Vector<RectF>();
	/**
	 * Texture names from glGenTextures, indexed like the bitmap list given to LoadBitmaps;
	 * DrawBitmap's nBitmap indexes this array.
	 */
	private static int[] mTextures = new int[1];
    private static FloatBuffer m_cTexCoord = null;
	
	
	public static void LoadBitmaps(GL10 gl, List<Bitmap> cArBitmap)
	{
		gl.glEnable(GL10.GL_TEXTURE_2D);
		// A row alignment of 1 byte lets GL read bitmap rows of any width without padding.
		gl.glPixelStorei(GL10.GL_UNPACK_ALIGNMENT, 1);

        // Replaced on each call, so the indices passed to DrawBitmap refer to the most recently
        // loaded list.
        mTextures = new int[cArBitmap.size()];

		gl.glGenTextures(cArBitmap.size(), mTextures, 0);		
		
		for (int n = 0; n < cArBitmap.size(); n++)
		{
			int nTex = mTextures[n];
			gl.glBindTexture(GL10.GL_TEXTURE_2D, nTex);
		
			gl.glTexParameterf(GL10.GL_TEXTURE_2D,  GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D,  GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);
		
			Bitmap cBmp = cArBitmap.get(n);
			
			// scale to the nearest power of two size
			int nWidth = cBmp.getWidth();
			int nHeight = cBmp.getHeight();
			// Rounds log2 of the size to the nearest integer, so a bitmap may be scaled up or
			// down: width 100 gives 6.64, plus 0.5 truncates to 7, hence 128; width 90 gives 6.49,
			// which truncates to 6, hence 64.
			int nLog2Width = (int) (0.5 + Math.log(nWidth) / Math.log(2.0));
			int nLog2Height = (int) (0.5 + Math.log(nHeight) / Math.log(2.0));
			int nBmpWidth = (int) Math.pow(2.0, nLog2Width);
			int nBmpHeight = (int) Math.pow(2.0, nLog2Height);
						
			Bitmap cBigBmp = Bitmap.createScaledBitmap(cBmp, nBmpWidth, nBmpHeight, true);
			
	        // Uploads the resized copy as level 0 of the bound texture; no mipmaps are made, which
	        // suits the linear, non-mipmap filters set above.
	        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, cBigBmp, 0);
		}
		
        gl.glDisable(GL10.GL_TEXTURE_2D);
        
        // The texture coordinates are the same for every quad, so they are built once:
        // (0,0),(1,0),(1,1),(0,1) pair with the left-top, right-top, right-bottom, left-bottom
        // corners written in DrawBitmap, putting the bitmap's first row at rcDraw.top.
        if (m_cTexCoord == null)
		{
			ByteBuffer bb = ByteBuffer.allocateDirect(8 * 4);
	        bb.order(ByteOrder.nativeOrder());
	        m_cTexCoord = bb.asFloatBuffer();
	        m_cTexCoord.position(0);
	        
	        m_cTexCoord.put(0.0f); m_cTexCoord.put(0.0f);
	        m_cTexCoord.put(1.0f); m_cTexCoord.put(0.0f);
	        m_cTexCoord.put(1.0f); m_cTexCoord.put(1.0f);
	        m_cTexCoord.put(0.0f); m_cTexCoord.put(1.0f);
	        
	        m_cTexCoord.position(0);
		}        
	}
	
	public static void DrawBitmap(GL10 gl, int nBitmap, RectF rcDraw)
	{
		DrawBitmap(gl, nBitmap, rcDraw, true);
	}

	public static void DrawBitmap(GL10 gl, int nBitmap, RectF rcDraw, boolean bEnableVertexArray)
	{
        // A fresh native-order direct buffer per call holds the rectangle's four corners as x,y
        // pairs, because GL reads client arrays from native memory.
        ByteBuffer bb = ByteBuffer.allocateDirect(4 * 8);
        bb.order(ByteOrder.nativeOrder());
		FloatBuffer cQuadCoordsBuffer = bb.asFloatBuffer();
		cQuadCoordsBuffer.position(0);
		
		cQuadCoordsBuffer.put(rcDraw.left); cQuadCoordsBuffer.put(rcDraw.top);
		cQuadCoordsBuffer.put(rcDraw.right); cQuadCoordsBuffer.put(rcDraw.top);
		cQuadCoordsBuffer.put(rcDraw.right); cQuadCoordsBuffer.put(rcDraw.bottom);
		cQuadCoordsBuffer.put(rcDraw.left); cQuadCoordsBuffer.put(rcDraw.bottom);
		
		cQuadCoordsBuffer.position(0);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		// When false, the caller owns the vertex-array client state and must have enabled it; the
		// texture-coordinate array is still toggled here.
		if (bEnableVertexArray)
		{
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		}
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, OGLHelper.mTextures[nBitmap]);
		// GL_REPLACE makes the texel colour replace the current colour, so glColor settings do not
		// tint the bitmap.
		gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, cQuadCoordsBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, OGLHelper.m_cTexCoord);
		gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);	
		if (bEnableVertexArray)
		{
			gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		}
		gl.glDisable(GL10.GL_TEXTURE_2D);
	}
	
	// -------------------------------------------------------------------
    // Function    : CalcSinCosTable
    // Description : calculate sin/cos table
	// -------------------------------------------------------------------
    private static void CalcSinCosTable()
    {
    	// The outline buffer doubles as the built-once flag, so the table and all three buffers
    	// are filled on first use only.
    	if (m_circleVertices == null)
    	{
    		double dAngle = 0.0;
    		int    nLeng  = m_fArSinCos.length;    		
    		// Each loop pass fills two entries, so the step is 2π divided by nLeng / 2 points: 4π
    		// / 20 = π/5, or 36 degrees, giving points at 0, 36, ..., 324 degrees.
    		double dAngleStep = (2.0 * 2.0 * Math.PI) / nLeng;
    		
    		int i = 0;
        	while (i < nLeng)
        	{
        		m_fArSinCos[i++] = (float) Math.cos(dAngle);
        		m_fArSinCos[i++] = (float) Math.sin(dAngle);
        		dAngle += dAngleStep;
        	}
        	
        	// also generate float buffer only once
        	ByteBuffer byteBuffer = ByteBuffer.allocateDirect(nLeng * 4);
	        byteBuffer.order(ByteOrder.nativeOrder());
	        m_circleVertices = byteBuffer.asFloatBuffer();
	        m_circleVertices.put(m_fArSinCos);
	        m_circleVertices.position(0);
	        
	        // triangle fan fill (needs the center (0,0) point first)
	        byteBuffer = ByteBuffer.allocateDirect((nLeng + 4) * 4);
	        byteBuffer.order(ByteOrder.nativeOrder());
	        m_circleFillVertices = byteBuffer.asFloatBuffer();
	        m_circleFillVertices.put(0.0f);
	        m_circleFillVertices.put(0.0f);
	        m_circleFillVertices.put(m_fArSinCos);
	        // Repeating the first ring point closes the fan's last triangle; the buffer then holds
	        // 24 floats, or 12 vertices.
	        m_circleFillVertices.put(m_fArSinCos[0]);
	        m_circleFillVertices.put(m_fArSinCos[1]);
	        m_circleFillVertices.position(0);
	        
	        // Color needs to fill the whole vertice array
	        byteBuffer = ByteBuffer.allocateDirect((nLeng + 4) * 2 * 4);
	        byteBuffer.order(ByteOrder.nativeOrder());
	        m_circleColorVertices = byteBuffer.asFloatBuffer();
	        // Sized (20 + 4) * 2 = 48 floats, that is 12 RGBA colours, one per fill vertex; it
	        // stays empty until the coloured FillCircle writes it.
	        m_circleColorVertices.position(0);
    	}	    	
    }
	
    /**
     * Draw unit circle outline
     * 
     * @param gl
     */
    public static void DrawCircle(GL10 gl)
    {
    	DrawCircle(gl, true);
    }
    
    public static void DrawCircle(GL10 gl, boolean bEnableVertexArray)
    {
		CalcSinCosTable();
		if (bEnableVertexArray)
		{
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);			
		}
		
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, m_circleVertices);
		// A line loop joins the last point back to the first, so the ten table points suffice
		// without the repeat that the fill buffer needs.
		gl.glDrawArrays(GL10.GL_LINE_LOOP, 0, m_fArSinCos.length / 2);
		
		if (bEnableVertexArray)
		{
			gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		}
    }

    public static void DrawCircle(GL10 gl, float fX, float fY, float fRadius)
    {
    	DrawCircle(gl, fX, fY, fRadius, true, true);
    }
    
    public static void DrawCircle(GL10 gl, float fX, float fY, float fRadius, boolean bEnableVertexArray, boolean bKeepMatrix)
    {
		// glPushMatrix acts on whichever matrix mode is current here, before the switch to the
		// modelview matrix below.
		if (bKeepMatrix)
		{
			gl.glPushMatrix();
		}
		
		// reset modelview matrix
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		// Loading the identity discards any earlier modelview transform, so fX, fY and fRadius are
		// taken directly in the projection's coordinates; scaling the unit circle by fRadius gives
		// the requested size.
		gl.glLoadIdentity();
        gl.glTranslatef(fX, fY, 0);
        gl.glScalef(fRadius, fRadius, 1.0f);

		DrawCircle(gl, bEnableVertexArray);
		
		if (bKeepMatrix)
		{
			gl.glPopMatrix();
		}
    }
    
    
    public static void FillCircle(GL10 gl)
    {
    	FillCircle(gl, true);
    }
    
    public static void FillCircle(GL10 gl, float fX, float fY, float fRadius)
    {
    	FillCircle(gl, fX, fY, fRadius, true, true);
    }
    
    public static void FillCircle(GL10 gl, float fX, float fY, float fRadius, boolean bEnableVertexArray, boolean bKeepMatrix)
    {
		if (bKeepMatrix)
		{
			gl.glPushMatrix();
		}
		
		// reset modelview matrix
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		// Same transform as the outline version: translate to (fX, fY), then scale the unit fill
		// fan by fRadius.
		gl.glLoadIdentity();
        gl.glTranslatef(fX, fY, 0);
        gl.glScalef(fRadius, fRadius, 1.0f);

		FillCircle(gl, bEnableVertexArray);
		
		if (bKeepMatrix)
		{
			gl.glPopMatrix();
		}		
    }	
    
    public static void FillCircle(GL10 gl, boolean bEnableVertexArray)
    {
		CalcSinCosTable();
		if (bEnableVertexArray)
		{
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		}
		
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, m_circleFillVertices);
		// Draws 20 / 2 + 2 = 12 vertices: the centre, the ring and the closing repeat of the first
		// point.
		gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, m_fArSinCos.length / 2 + 2);
		
		if (bEnableVertexArray)
		{
			gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		}
    }		

    public static void FillCircle(GL10 gl, int nColorRing, int nColorCenter)
    {
    	FillCircle(gl, nColorRing, nColorCenter, true);
    }
    
    public static void FillCircle(GL10 gl, int nColorRing, int nColorCenter, boolean bEnableVertexArray)
    {
		CalcSinCosTable();
		// Both arrays are enabled only when bEnableVertexArray is true, so a caller passing false
		// must have enabled the vertex and colour arrays itself.
		if (bEnableVertexArray)
		{
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);    	
			gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		}
		
        // Fill vertex count, 20 / 2 + 2 = 12, which fills the 48-float colour buffer exactly: one
        // centre colour then eleven ring colours.
        int nLeng = m_fArSinCos.length / 2 + 2;
		m_circleColorVertices.position(0);
		// Color channels run 0 to 255 and GL expects 0 to 1; a red of 128, for example, becomes
		// 0.502.
		float fRed = Color.red(nColorCenter) / 255.0f;
		float fGreen = Color.green(nColorCenter) / 255.0f;
		float fBlue = Color.blue(nColorCenter) / 255.0f;
		float fAlpha = Color.alpha(nColorCenter) / 255.0f;
		m_circleColorVertices.put(fRed);
		m_circleColorVertices.put(fGreen);
		m_circleColorVertices.put(fBlue);
		m_circleColorVertices.put(fAlpha);
		
		fRed = Color.red(nColorRing) / 255.0f;
		fGreen = Color.green(nColorRing) / 255.0f;
		fBlue = Color.blue(nColorRing) / 255.0f;
		fAlpha = Color.alpha(nColorRing) / 255.0f;
		// Starts at 1 because vertex 0 is the centre; vertices 1 to 11 are the ring with its
		// closing repeat, so under smooth shading the fan blends from centre colour to ring
		// colour.
		for (int n = 1; n < nLeng; n++)
		{
			m_circleColorVertices.put(fRed);
			m_circleColorVertices.put(fGreen);
			m_circleColorVertices.put(fBlue);
			m_circleColorVertices.put(fAlpha);
		}
		// GL reads the colours from the buffer's position, so it goes back to the start.
		m_circleColorVertices.position(0);
		
		// Set Vertice & Color Array
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, m_circleFillVertices);
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, m_circleColorVertices);
		gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, nLeng);
		
		if (bEnableVertexArray)
		{
			gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		}
    }	
}
