/*
 * Draws a texture over the whole viewport as two triangles. The constructor fills direct float
 * buffers with positions and texture coordinates. initShader needs a current GL context; it
 * compiles a pass-through program and stores its attribute and uniform locations in slot 0 of the
 * handle arrays, the slot drawSelf reads through currIndex. setTextureID must be called before
 * drawSelf, which binds that texture to unit 0 and draws with premultiplied-alpha blending.
 * destroy deletes the program and drops both buffers.
 */
package com.autonavi.mapboxsdk.amap.fbo;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

//----------------------------Quad--------------------------
public class MapBoxTextureRect {
    /**
     * Per-program handle arrays indexed by currIndex; initShader fills index 0.
     */
    int[] mPrograms = new int[3];
    int[] muMVPMatrixHandle = new int[3];
    int[] maPositionHandle = new int[3];
    int[] maTexCoorHandle = new int[3];
    int[] maStartAngleHandle = new int[3];
    int[] muWidthSpanHandle = new int[3];
    int currIndex = 0;
    FloatBuffer mVertexBuffer;
    FloatBuffer mTexCoorBuffer;
    /**
     * Two triangles of three vertices each.
     */
    int vCount = 6;

    public MapBoxTextureRect(){
        initVertexData();
    }

    /**
     * Two clip-space triangles, (-1,1),(1,1),(1,-1) and (-1,1),(1,-1),(-1,-1), together covering
     * [-1,1] on both axes in the z=0 plane.
     */
    float vertices[]=
            {
                    -1f,1f,0,
                    1f,1f,0,
                    1f,-1f,0,

                    -1f,1f,0,
                    1f,-1f,0,
                    -1f,-1f,0
            };

    /**
     * Each pair matches the vertex at the same position, so top-left (-1,1) gets (0,1). Putting
     * v=1 at the top follows GL's bottom-left texture origin, so a framebuffer texture shows
     * upright.
     */
    float textures[]={
            0,1,
            1,1,
            1,0,

            0,1,
            1,0,
            0,0,
    };

    /**
     * Called by the constructor. The position(0) after each put matters because
     * glVertexAttribPointer reads from the buffer's current position.
     */
    public void initVertexData() {
        //顶点坐标数据的初始化================begin============================
        //创建顶点坐标数据缓冲
        //vertices.length*4是因为一个浮点数四个字节
        ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
        vbb.order(ByteOrder.nativeOrder());//设置字节顺序
        mVertexBuffer = vbb.asFloatBuffer();//转换为Float型缓冲
        mVertexBuffer.put(vertices);//向缓冲区中放入顶点坐标数据
        mVertexBuffer.position(0);//设置缓冲区起始位置
        //特别提示：由于不同平台字节顺序不同数据单元不是字节的一定要经过ByteBuffer
        //转换，关键是要通过ByteOrder设置好字节顺序不然会很有问题
        //顶点坐标数据的初始化================end============================

        //顶点纹理坐标数据的初始化================begin============================
        vbb = ByteBuffer.allocateDirect(textures.length * 4);
        vbb.order(ByteOrder.nativeOrder());//设置字节顺序
        mTexCoorBuffer = vbb.asFloatBuffer();//转换为Float型缓冲
        mTexCoorBuffer.put(textures);//向缓冲区中放入顶点纹理坐标数据
        mTexCoorBuffer.position(0);//设置缓冲区起始位置
        //顶点纹理坐标数据的初始化================end============================
    }

    /**
     * 加载着色器
     */
    int loadShader(int type, String source) {
        //创建一个新shader
        int shader = GLES20.glCreateShader(type);
        //若创建成功则加载shader
        if (shader != 0) {
            //加载shader的源代码
            GLES20.glShaderSource(shader, source);
            //编译shader
            GLES20.glCompileShader(shader);
            //存放编译状态的数组
            int[] compiled = new int[1];
            //获取Shader的编译情况
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
            // A shader that fails to compile is reported as 0, and createProgram treats 0 as
            // failure.
            if (compiled[0] == 0) {//若编译失败则删除此shader
                GLES20.glDeleteShader(shader);
                shader = 0;
            }
        }
        return shader;
    }

    /**
     * 创建 GLES 程序
     */
    int createProgram(String vertexShader, String fragmentShader) {
        //加载顶点着色器
        int vertexShaderHandle = loadShader(GLES20.GL_VERTEX_SHADER, vertexShader);
        // Returns 0 when either shader fails to compile or the link fails.
        if (vertexShaderHandle == 0) {
            return 0;
        }
        //加载片元着色器
        int fragmentShaderHandle = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        if (fragmentShaderHandle == 0) {
            return 0;
        }

        //创建程序
        int program = GLES20.glCreateProgram();
        //若程序创建成功则向程序中加入顶点着色器与片元着色器
        if (program != 0) {
            //向程序中加入顶点着色器
            GLES20.glAttachShader(program, vertexShaderHandle);
            //向程序中加入片元着色器
            GLES20.glAttachShader(program, fragmentShaderHandle);
            //链接程序
            GLES20.glLinkProgram(program);
            //存放链接状态的数组
            int[] linkStatus = new int[1];
            //获取program的链接情况
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            //若链接失败则删除程序
            if (linkStatus[0] != GLES20.GL_TRUE) {
                // A failed link deletes the program and returns 0; the shader deletes below still
                // run.
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }
        // Flagged for deletion: attached shaders go with their program, which destroy deletes.
        GLES20.glDeleteShader(vertexShaderHandle);
        GLES20.glDeleteShader(fragmentShaderHandle);
        return program;
    }

    /**
     * 初始化着色器
     */
    public void initShader() {
        //顶点着色脚本程序
        String vertexShare =
                "uniform mat4 uMVPMatrix; //总变换矩阵\n" +
                        "attribute vec3 aPosition;  //顶点位置\n" +
                        "attribute vec2 aTexCoor;    //顶点纹理坐标\n" +
                        "varying vec2 vTextureCoord;  //用于传递给片元着色器的变量\n" +
                        "void main()     \n" +
                        "{                  \n" +
                        "   gl_Position = uMVPMatrix * vec4(aPosition,1); \n" +
                        "   vTextureCoord = aTexCoor;//将接收的纹理坐标传递给片元着色器\n" +
                        "}                      ";
        //片元着色脚本程序
        String fragShare =
                "precision mediump float;\n" +
                        "varying vec2 vTextureCoord; //接收从顶点着色器过来的参数\n" +
                        "uniform sampler2D sTexture;//纹理内容数据\n" +
                        "void main()                         \n" +
                        "{           \n" +
                        "   //给此片元从纹理中采样出颜色值 \n" +
                        "   gl_FragColor =texture2D(sTexture, vTextureCoord); \n" +
                        "}              ";

        int index = 0;
        // A failed build leaves 0 here, and the lookups below then return -1. sTexture is never
        // set, so it keeps the default value 0, which means texture unit 0.
        mPrograms[index] = createProgram(vertexShare, fragShare);

        //获取程序中顶点位置属性引用
        maPositionHandle[index] = GLES20.glGetAttribLocation(mPrograms[index], "aPosition");
        //获取程序中顶点纹理属性引用
        maTexCoorHandle[index] = GLES20.glGetAttribLocation(mPrograms[index], "aTexCoor");
        //获取程序总变换矩阵引用
        muMVPMatrixHandle[index] = GLES20.glGetUniformLocation(mPrograms[index], "uMVPMatrix");
    }

    private int texId;
    public void setTextureID(int id){
        // Only stored here; drawSelf binds the texture on every call, so the id may change between
        // draws.
        texId=id;
    }

    long lastTime=0;
    /**
     * 绘制场景
     * @param mvpMat
     */
    public void drawSelf(float[] mvpMat) {
        // 指定使用某套shader程序
        GLES20.glUseProgram(mPrograms[currIndex]);

        // 将最终变换矩阵传入shader程序
        GLES20.glUniformMatrix4fv(muMVPMatrixHandle[currIndex], 1, false, mvpMat, 0);

        // 为画笔指定顶点位置数据
        GLES20.glVertexAttribPointer(maPositionHandle[currIndex], 3, GLES20.GL_FLOAT, false, 12, mVertexBuffer);
        // 为画笔指定顶点纹理坐标数据
        GLES20.glVertexAttribPointer(maTexCoorHandle[currIndex], 2, GLES20.GL_FLOAT, false, 8, mTexCoorBuffer);

        // 允许顶点位置数据数组
        GLES20.glEnableVertexAttribArray(maPositionHandle[currIndex]);
        // The strides 12 and 8 are three and two floats of 4 bytes each. These arrays stay enabled
        // after the draw, as do the program and blending.
        GLES20.glEnableVertexAttribArray(maTexCoorHandle[currIndex]);

        GLES20.glEnable(GLES20.GL_BLEND);
        // ONE and ONE_MINUS_SRC_ALPHA treat the texture as premultiplied, the same blend bindFBO
        // sets for the offscreen pass.
        GLES20.glBlendFunc(GLES20.GL_ONE,  GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // Unit 0 is the unit the sampler reads, because its uniform keeps its default of 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId);

        // 绘制纹理四边形
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vCount);

    }

    /**
     * Deletes the quad's program and releases the Java-side buffer references.
     */
    public void destroy(){
        // Slot 0 is the only slot initShader fills; zeroing it means a second destroy does not
        // delete again.
        if(mPrograms[0]!=0){
            GLES20.glDeleteProgram(mPrograms[0]);
            mPrograms[0]=0;
        }
        if(mTexCoorBuffer!=null){
            // clear only resets position and limit; dropping the reference lets the direct memory
            // be reclaimed along with the buffer object.
            mTexCoorBuffer.clear();
            mTexCoorBuffer=null;
        }

        if(mVertexBuffer!=null){
            mVertexBuffer.clear();
            mVertexBuffer=null;
        }
    }
}
