/*
 * Redirects drawing into an offscreen FBORenderer framebuffer, then composites that framebuffer's
 * texture onto the default framebuffer as a quad that fills the viewport. The expected order is
 * onSurfaceCreated, then onSurfaceChanged, then each frame bindFBO before the offscreen drawing
 * and drawFBOToTexture after it. The offscreen size is the surface size times the two scale
 * factors given to the constructor. pushGLState runs at the start of drawFBOToTexture and saves a
 * few pieces of GL state into fields. popGLState writes them back at the next bindFBO, so they
 * carry from one offscreen pass to the next across whatever is drawn in between.
 */
package com.autonavi.mapboxsdk.amap.fbo;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.autonavi.mapboxsdk.amap.AMapRendererExtraImp;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class FboWrapper {
    private FBORenderer fbor;
    private int fboId;

    private MapBoxTextureRect textureRect;

    /**
     * Multiplied by the surface size to get the offscreen size; the (int) cast truncates, so 1081
     * × 0.5 gives 540.
     */
    private float mapBoxWidthScale=1.0f;
    private float mapBoxHeightScale=1.0f;

    private AMapRendererExtraImp aMapRendererExtraImp;

    /**
     * When true and an extra implementation is set, a country hole is requested before each quad
     * draw.
     */
    private boolean isStencilCountryHoleEnable=true;
    /**
     * False by default, so the quad is drawn only after setDrawTextRect(true).
     */
    private boolean isDrawTextRect=false;

    public FboWrapper(float scaleWidth,float scaleHeight,AMapRendererExtraImp extraImp){
        this.mapBoxWidthScale=scaleWidth;
        this.mapBoxHeightScale=scaleHeight;
        aMapRendererExtraImp=extraImp;
    }

    public void setStencilEnable(boolean enable){
        isStencilCountryHoleEnable=enable;
    }

    /**
     * Only creates the holder. GL objects are made on the next onSurfaceChanged, when the size is
     * known; those of an earlier surface went with its context, so their ids and quad are dropped.
     */
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {

        fbor = new FBORenderer();
        fboId = 0;
        textureRect = null;
    }

    private int mWidth;
    private int mHeight;
    /**
     * Stores the surface size for the composite viewport and sizes the framebuffer; a 1080 × 2160
     * surface with scales 0.5 gives a 540 × 1080 target.
     */
    public void onSurfaceChanged(GL10 gl, int width, int height){
        mWidth=width;
        mHeight=height;



        if(fbor!=null){
            fbor.setSize((int)(mWidth*mapBoxWidthScale), (int)(mHeight*mapBoxHeightScale));
            // fboId 0 means nothing has been generated for this surface yet. Later calls only
            // reallocate storage at the new size.
            if(fboId==0){
                fboId=fbor.InitiateFrameBuffer();
            }else{
                fbor.reSetSize();
            }
        }

        // An identity matrix leaves the quad's corners at ±1 in clip space, so it fills the whole
        // viewport.
        Matrix.setIdentityM(mvp,0);
    }

    /**
     * When false, neither bindFBO nor drawFBOToTexture changes the framebuffer, viewport or
     * offscreen state; the state save and restore and the quad draw still run.
     */
    boolean USE_FBO=true;

    public void bindFBO(){

        if(USE_FBO){
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,fboId);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT|GLES20.GL_DEPTH_BUFFER_BIT|GLES20.GL_STENCIL_BUFFER_BIT);

            // Uses the same scaled expression as the framebuffer size in onSurfaceChanged, so
            // drawing covers the target exactly.
            GLES20.glViewport(0,0, (int)(mWidth*mapBoxWidthScale),(int)(mHeight*mapBoxHeightScale));
        }

        // Restores what pushGLState saved at the last drawFBOToTexture. On the first frame nothing
        // has been saved yet, so the field defaults apply: clear color 0,0,0,0 and depth writes
        // off.
        popGLState();
        if(USE_FBO) {
            //反初始化amap state
            GLES20.glEnable(GLES20.GL_BLEND);
            // A source factor of ONE expects colors with alpha already multiplied in.
            GLES20.glBlendFunc(GLES20.GL_ONE,  GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES20.glEnable( GLES20.GL_STENCIL_TEST ); // 启用模板测试
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
            GLES20.glDepthFunc(GLES20.GL_LEQUAL);
            // The stencil value stays when the stencil or depth test fails and becomes the
            // reference value where both pass.
            GLES20.glStencilOp(GLES20.GL_KEEP , GLES20.GL_KEEP , GLES20.GL_REPLACE);
        }

    }

    public void setDrawTextRect(boolean enable){
        isDrawTextRect=enable;
    }

    float[] mvp=new float[16];
    public void drawFBOToTexture(int width,int height,float[] projMat){

        // Runs before anything else here, so the saved state is the state the offscreen drawing
        // left behind.
        pushGLState();

        if(USE_FBO){
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,0);
            // Stencil testing is off for the composite pass; bindFBO turns it on again.
            GLES20.glDisable(GLES20.GL_STENCIL_TEST );
            GLES20.glViewport(0, 0,mWidth,mHeight);
        }

        //----显示绘制fbo数据-------------------
        if(fbor==null){
            return;
        }

        // Built here rather than earlier because shader compilation needs a current context.
        // onSurfaceCreated and destroy null it, so a new quad picks up the current texture id.
        if(textureRect==null){
            textureRect=new MapBoxTextureRect();
            textureRect.initShader();
            textureRect.setTextureID(fbor.fboTex);
        }

        if(textureRect!=null&&isDrawTextRect) {

            if (aMapRendererExtraImp != null && isStencilCountryHoleEnable) {
                aMapRendererExtraImp.requestRendererCountryHole();
            }
            textureRect.drawSelf(mvp);
        }

    }

    /**
     * Reused output arrays for the glGet calls, so the save and restore allocate nothing per
     * frame.
     */
    private int[] gl_int_temp = new int[] {0};
    private boolean[] gl_bool_temp = new boolean[] {false};
    private float[] gl_float_4_temp = new float[] {0f, 0f, 0f, 0f};

    private int element_array_buf_binding = 0;
    private int array_buf_binding = 0;
    boolean depthMask=false;
    private int pixel_store_value = 0;

    private float clear_r = 0f;
    private float clear_g = 0f;
    private float clear_b = 0f;
    private float clear_a = 0f;

    /**
     * Besides saving state, it turns depth writes on, unbinds both buffer targets and sets unpack
     * alignment to 1.
     */
    private void pushGLState() {
        GLES20.glGetIntegerv(GLES20.GL_ELEMENT_ARRAY_BUFFER_BINDING, gl_int_temp, 0);
        element_array_buf_binding = gl_int_temp[0];

        GLES20.glGetIntegerv(GLES20.GL_ARRAY_BUFFER_BINDING, gl_int_temp, 0);
        array_buf_binding = gl_int_temp[0];

        GLES20.glGetBooleanv(GLES20.GL_DEPTH_WRITEMASK, gl_bool_temp, 0);
        depthMask=gl_bool_temp[0];

        GLES20.glGetIntegerv(GLES20.GL_UNPACK_ALIGNMENT, gl_int_temp, 0);
        pixel_store_value = gl_int_temp[0];

        GLES20.glGetFloatv(GLES20.GL_COLOR_CLEAR_VALUE, gl_float_4_temp, 0);
        clear_r = gl_float_4_temp[0];
        clear_g = gl_float_4_temp[1];
        clear_b = gl_float_4_temp[2];
        clear_a = gl_float_4_temp[3];

        if(!depthMask){
            GLES20.glDepthMask(true);
        }
        //禁用掉这两个绑定， 否则影响后面的画图
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        if (pixel_store_value != 0) {
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        }
    }

    /**
     * The clear color is set only when it differs. A saved binding of 0 is not applied, so
     * whatever is bound at that moment stays bound.
     */
    private void popGLState() {
        GLES20.glGetFloatv(GLES20.GL_COLOR_CLEAR_VALUE, gl_float_4_temp, 0);
        if (gl_float_4_temp[0] != clear_r || gl_float_4_temp[1] != clear_g ||
                gl_float_4_temp[2] != clear_b || gl_float_4_temp[3] != clear_a) {
            GLES20.glClearColor( clear_r, clear_g, clear_b, clear_a);
        }
        //恢复绑定数据
        if (array_buf_binding != 0) {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, array_buf_binding);
        }
        if (element_array_buf_binding != 0) {
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, element_array_buf_binding);
        }
        GLES20.glDepthMask(depthMask);
        if (pixel_store_value != 0) {
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, pixel_store_value);
        }


    }



    /**
     * Must run with the context current; textureRect is nulled so that the next drawFBOToTexture
     * builds a new one.
     */
    public void destroy(){
        if(fbor!=null){
            fbor.destroy();
        }
        if(textureRect!=null){
            textureRect.destroy();
            textureRect=null;
        }
    }
}
