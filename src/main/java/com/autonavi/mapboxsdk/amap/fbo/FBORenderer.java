/*
 * Manages one offscreen framebuffer that draws color into an RGBA texture and depth and stencil
 * into a renderbuffer. InitiateFrameBuffer generates the three GL names and allocates their
 * storage at fboWidth × fboHeight. setSize only records new dimensions, which take effect on the
 * next reSetSize. Every method must run on the thread whose GL context is current. destroy deletes
 * the names and zeroes them, so InitiateFrameBuffer can be called again.
 */
package com.autonavi.mapboxsdk.amap.fbo;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

public class FBORenderer{
    public int fboId;
    public int fboTex;
    /**
     * Defaults used when InitiateFrameBuffer runs before any setSize call.
     */
    public int fboWidth = 1080;
    public int fboHeight = 2160;
    private boolean isUseStencil=true;
    /**
     * 0 until InitiateFrameBuffer runs; destroy resets it to 0.
     */
    int renderBufferId;

    public FBORenderer(){
    }

    public int InitiateFrameBuffer() {
        int frameBuffer[] = new int[1];
        GLES20.glGenFramebuffers(1, frameBuffer, 0);
        fboId=frameBuffer[0];

        int texture[] = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        fboTex=texture[0];


        int render[] = new int[1];
        GLES20.glGenRenderbuffers(1, render, 0);
        renderBufferId=render[0];

        // Storage is allocated right after the names are generated, so the returned framebuffer
        // can be drawn into at once.
        setFboSize(fboWidth,fboHeight);
        return fboId;
    }

    /**
     * Records the size only and makes no GL call, so an existing framebuffer keeps its old size
     * until reSetSize.
     */
    public void setSize(int width,int height){
        fboWidth=width;
        fboHeight=height;
    }

    /**
     * handle destroy
     */
    public void destroy(){
        // A zero id was never generated or was already deleted, so a second destroy makes no GL
        // calls.
        if (fboId != 0) {
            int frameBuffer[] = new int[1];
            frameBuffer[0] = fboId;
            GLES20.glDeleteFramebuffers(1, frameBuffer, 0);
        }
        if (fboTex != 0) {
            int texture[] = new int[1];
            texture[0] = fboTex;
            GLES20.glDeleteTextures(1, texture, 0);
        }
        if (renderBufferId != 0) {
            int render[] = new int[1];
            render[0] = renderBufferId;
            GLES20.glDeleteRenderbuffers(1, render, 0);
        }
        fboId = 0;
        fboTex = 0;
        renderBufferId = 0;
    }

    /**
     * Allocates at the fboWidth and fboHeight fields; both callers pass those same fields as w and
     * h.
     */
    private void setFboSize(int w,int h) {

        // After destroy both ids are 0, so reSetSize then returns here without any GL call.
        if (fboId == 0 || fboTex == 0) {
            return;
        }

        // assigning fboTex an id and setting its properties
        //bind fbo
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,fboId);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,fboTex);
        // A null data pointer allocates texel storage without uploading any pixels; calling this
        // again on the same texture replaces that storage, which is how a resize works.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, fboWidth, fboHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        //set texture
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);
        // Linear filtering with clamped edges lets the texture be sampled at a size other than its
        // own without wrapping at the borders.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);

        //render buffer
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, renderBufferId);


        if(!isUseStencil){
            // 16 bit depth buffer
            GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, fboWidth, fboHeight);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER,
                    GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, fboTex, 0);
            // prepare depth attachment
            GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER,
                    GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, renderBufferId);
        }else{
            GLES20.glRenderbufferStorage(
                    GLES20.GL_RENDERBUFFER,
                    GLES20.GL_DEPTH_COMPONENT16,
                    fboWidth,
                    fboHeight);

            // A storage call on the bound renderbuffer replaces any earlier one, so the 24-bit
            // depth, 8-bit stencil format set here is what gets attached.
            GLES20.glRenderbufferStorage(
                    GLES20.GL_RENDERBUFFER,
                    GLES11Ext.GL_DEPTH24_STENCIL8_OES,
                    fboWidth,
                    fboHeight);

            GLES20.glFramebufferTexture2D(
            		GLES20.GL_FRAMEBUFFER,
            		GLES20.GL_COLOR_ATTACHMENT0,
            		GLES20.GL_TEXTURE_2D,
                    fboTex,
                    0);

            GLES20.glFramebufferRenderbuffer(
            		GLES20.GL_FRAMEBUFFER,
            		GLES20.GL_DEPTH_ATTACHMENT,
            		GLES20.GL_RENDERBUFFER,
                    renderBufferId);

            // The same renderbuffer is attached at both the depth and stencil points, so one
            // packed buffer serves both tests.
            GLES20.glFramebufferRenderbuffer(
            		GLES20.GL_FRAMEBUFFER,
            		GLES20.GL_STENCIL_ATTACHMENT,
            		GLES20.GL_RENDERBUFFER,
                    renderBufferId);

        }

        // unbind all
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);
        // Leaves texture, renderbuffer and framebuffer 0 bound; whatever was bound before the call
        // is not restored.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * Reallocates the existing texture and renderbuffer at the size last given to setSize and
     * keeps the same GL names.
     */
    public void reSetSize() {
        setFboSize(fboWidth,fboHeight);
    }
}
