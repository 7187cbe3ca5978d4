// Small working filter that gpuimage-library 1.3.0 lacks: the vertex shader applies the 4x4 matrix
// given to setTransform3D (identity until one is set) to the picture's corners.
package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;
import android.opengl.Matrix;

/**
 * Multiplies each corner by the matrix copied in by setTransform3D, uploaded once the program
 * exists; unlike the library's filter, no orthographic matrix corrects for the output's aspect
 * ratio.
 */
public class GPUImageTransformFilter extends GPUImageFilter {

    private static final String VERTEX_SHADER = ""
            + "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "uniform mat4 transformMatrix;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = transformMatrix * position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "}";

    private final float[] transform3D = new float[16];
    private int transformMatrixUniform;

    public GPUImageTransformFilter() {
        super(VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
        Matrix.setIdentityM(transform3D, 0);
    }

    @Override
    public void onInit() {
        super.onInit();
        transformMatrixUniform = GLES20.glGetUniformLocation(getProgram(), "transformMatrix");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setTransform3D(transform3D);
    }

    public void setTransform3D(float[] transform3D) {
        System.arraycopy(transform3D, 0, this.transform3D, 0, 16);
        if (isInitialized()) {
            setUniformMatrix4f(transformMatrixUniform, this.transform3D.clone());
        }
    }
}
