// Stand-in for the Tencent street-view engine's GL overlay base. The engine is a renderer: this keeps
// the geometry an overlay gives it, applies its model transforms to mModelMatrix, and hit-tests the
// screen area the renderer last drew the overlay in.
package com.tencent.street.overlay;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.Matrix;
import android.view.MotionEvent;

import javax.microedition.khronos.opengles.GL10;

public abstract class c {
	protected final float[] mModelMatrix = new float[16];
	protected float[] vertices, textureCoordinates;
	protected short[] indices;
	/** Where the renderer drew this overlay on the screen, in pixels. */
	public final RectF screenArea = new RectF();
	private boolean visible = true;

	protected void setVertices(float[] vertices) {
		this.vertices = vertices;
	}

	protected void setIndices(short[] indices) {
		this.indices = indices;
	}

	protected void setTextureCoordinates(float[] coordinates) {
		this.textureCoordinates = coordinates;
	}

	protected void rotatef(GL10 gl, float angle, float x, float y, float z) {
		Matrix.rotateM(mModelMatrix, 0, angle, x, y, z);
	}

	protected void translatef(GL10 gl, float x, float y, float z) {
		Matrix.translateM(mModelMatrix, 0, x, y, z);
	}

	public void setVisibility(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisibility() {
		return visible;
	}

	public boolean testHint(float x, float y) {
		return visible && screenArea.contains(x, y);
	}

	public abstract boolean onTouchEvent(MotionEvent event);

	protected abstract boolean onDraw(GL10 gl);

	protected abstract boolean hasTexture();

	protected abstract String getTextureUID();

	protected abstract Bitmap getTextureBm(int state);
}
