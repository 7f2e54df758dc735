/*
 * Draws a textured, tilted arrow rotated by a given angle, and turns taps and holds on it into a
 * step count for a listener. The constructor sets the quad, the label text and the texture
 * coordinates. onDraw places the arrow each frame, and getTextureBm paints the label onto the
 * arrow image. onTouchEvent follows one press: a down arms a 300 ms long-press message, moving
 * over 20 px or a cancel drops it, and lifting reports stepOnTap, or for a long press 1 to 10
 * steps by hold time.
 */
package com.tencent.street.overlay.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import com.tencent.street.aq;
import com.tencent.street.ar;
import com.tencent.street.az;
import com.tencent.street.overlay.c;
import com.tencent.street.y;

import javax.microedition.khronos.opengles.GL10;

/**
 * 点击箭头Overlay
 */
public final class a extends c {
	
	/**
	 * 顶点
	 */
	private static final float[] vertices = {
			-0.5f, 0f, -1.5f,
			0.5f, 0f, -1.5f,
			-0.5f, 0f, 0f,
			0.5f, 0f, 0f
	};
	
	/**
	 * 顶点索引
	 */
	private static final short[] indices = { 1, 0, 2, 2, 3, 1 };
	
	/**
	 * 初始角度偏移
	 */
	private float angle;
	
	/**
	 * 点击一次的跳转步数
	 */
	private int stepOnTap;
	
	/**
	 * 跳转步数监听器
	 */
	private com.tencent.street.overlay.a.a_2 stepListener;
	
	/**
	 * 箭头上显示的文本
	 */
	public String a_3;
	
	/**
	 * 长按消息处理器
	 */
	private LongPressHandler longPressHandler;
	
	/**
	 * 是否在箭头上按下
	 */
	private boolean pressed;
	
	/**
	 * 是否已进入长按
	 */
	private boolean longPressed;
	
	/**
	 * 按下的时间，单位毫秒
	 */
	private long downTime;
	
	/**
	 * 按下时的坐标
	 */
	private float downX;
	private float downY;
	
	/**
	 * 是否支持长按（默认支持，按住后按时长跳转多步）
	 */
	private boolean canLongPress = true;
	
	/**
	 * @param stepListener 跳转步数监听器
	 * @param angle 点击View的角度
	 * @param stepOnTap 每次点击时跳转的步数
	 */
	public a(com.tencent.street.overlay.a.a_2 stepListener, float angle, int stepOnTap) {
		this.stepListener = stepListener;
		this.angle = angle;
		this.stepOnTap = stepOnTap;
		
		// The vertices form a 1 by 1.5 rectangle on the y = 0 plane, from z = 0 to z = -1.5. The
		// indices split it into triangles 1-0-2 and 2-3-1.
		setVertices(vertices);
		setIndices(indices);
		
		// The label is also returned by getTextureUID, so arrows with the same label share a
		// texture id.
		a_3 = y.a(angle);
		
		Point size = az.a().b("street_arrow_normal.png");
		int width = size.x;
		int height = size.y;
		int width2 = y.b(width);
		int height2 = y.b(height);
		// u and v are the image width and height divided by the y.b values. They become the far
		// texture coordinates, so only that share of the texture is sampled.
		float u = (float)width / width2;
		float v = (float)height / height2;
		setTextureCoordinates(new float[] { 0.0F, 0.0F, u, 0.0F, 0.0F, v, u, v });
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handle = false;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			
			if(testHint(downX, downY)) {
				pressed = true;
				if (canLongPress) {
					downTime = System.currentTimeMillis();
					
					if (longPressHandler == null) {
						longPressHandler = new LongPressHandler();
					}
					
					// 按下一定长度后，激活长按
					longPressHandler.sendEmptyMessageDelayed(LongPressHandler.eEventLongPress, 300);
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = event.getX() - downX;
			float dy = event.getY() - downY;
			// The distance is squared, so 400 means a 20 px radius. Moving past it drops the
			// press and the pending long-press message.
			float squaredDistance = dx * dx + dy * dy;

			// 移动距离过大时取消点击
			if (squaredDistance > 400.0F) {
				resetState();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (pressed) {
				handle = true;

				if (longPressed) {
					// Timing starts at the down, so the 300 ms wait before longPressed is set
					// counts toward the hold.
					long duration = (System.currentTimeMillis() - downTime);
					downTime = 0;
					ar.a().a(17);

					// 按下时长换算为跳转步数，范围1~10
					int forceStep = Math.min(100, (int) (duration / 20L));
					// The division is on ints, so Math.round gets a value that is already
					// truncated. A 1000 ms hold gives 50 and then 5 steps, a 300 ms hold gives 15
					// and then 1, and any hold of 2000 ms or more is capped at 100 and gives 10.
					forceStep = Math.min(10, Math.max(1,
							Math.round(forceStep * 10 / 100)));

					stepListener.a(forceStep);

				} else {
					stepListener.a(stepOnTap);
				}

				resetState();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			resetState();
			break;
		}

		return handle;
	}

	private void resetState() {
		pressed = false;
		longPressed = false;
		downTime = 0;
		ar.a().a(17);
		if (longPressHandler != null) {
			longPressHandler.removeMessages(LongPressHandler.eEventLongPress);
		}
	}
	
	@Override
	protected boolean onDraw(GL10 gl) {
		// The model matrix goes back to identity each frame, so this frame's rotations and
		// translation do not stack on the last frame's.
		Matrix.setIdentityM(mModelMatrix, 0);

		rotatef(gl, 360f - angle, 0, 1, 0);
		translatef(gl, 0, 0.2f, -5f);
		rotatef(gl, 25, 1, 0, 0);
		
		return isVisibility();
	}
	
	@Override
	protected boolean hasTexture() { return true; }
	
	@Override
	protected String getTextureUID() { return a_3; }
	
	@Override
	protected Bitmap getTextureBm(int state) {
		String textureName = "street_arrow_normal.png";
		String text = a_3;
		int textColor = 0xFF0379E8;
		
		// State 1 picks the pressed image with white text. State 2 and any other value keep the
		// normal image with blue text.
		switch(state) {
		case 1:
			textureName = "street_arrow_pressed.png";
			textColor = Color.WHITE;
			break;
		case 2:
			textureName = "street_arrow_normal.png";
			textColor = 0xFF0379E8;
			break;
		}

		Bitmap arrow = az.a().a(textureName);
		
		int width = arrow.getWidth();
		int height = arrow.getHeight();
		
		Paint paint = new Paint();
		paint.setColor(textColor);
		paint.setTextSize(aq.a(17.0F));
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		
		float textHeight = paint.getFontMetrics().bottom - paint.getFontMetrics().top;
		float textWidth = paint.measureText(text);
		
		float bitmapWidth = 0;
		float bitmapHeight = 0;
		
		float bmpPaddingRight = 0;
		float bmpPaddingBottom = 0;
		
		if (width > textWidth) {
			bitmapWidth += width;
		} else {
			bitmapWidth += textWidth;
		}
		
		bitmapWidth += bmpPaddingRight;
		
		if (height > textHeight) {
			bitmapHeight += height;
		} else {
			bitmapHeight += textHeight;
		}
		
		bitmapHeight += bmpPaddingBottom;
		
		int bmpWidthInt = (int)Math.ceil(bitmapWidth);
		int bmpHeightInt = (int)Math.ceil(bitmapHeight);
		arrow = Bitmap.createScaledBitmap(arrow, bmpWidthInt, bmpHeightInt, false);
		Bitmap newArrow = Bitmap.createBitmap(bmpWidthInt, bmpHeightInt, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(newArrow);
		canvas.setDensity(0);
		
		canvas.drawBitmap(arrow, 0, 0, new Paint());
		
		float textX = bmpWidthInt / 2;
		// The text is centred horizontally, and its font box sits midway vertically. With a 60 px
		// bitmap and 20 px text height the box spans 20 to 40 px, with the baseline at 40 minus
		// the font's bottom.
		float extraVerticalSpace = (bmpHeightInt - textHeight) / 2;
		float textY = bmpHeightInt - extraVerticalSpace - paint.getFontMetrics().bottom;
		paint.setTextAlign(Paint.Align.CENTER);
		
		canvas.drawText(text, textX, textY, paint);
		Bitmap ret = aq.a(newArrow);
		newArrow.recycle();
		
		return ret;
	}
	
	@Override
	public final String toString() {
		return "arrow:" + super.toString();
	}
	
	private final class LongPressHandler extends Handler {

		static final int eEventLongPress = 1;

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case eEventLongPress:
				// Runs 300 ms after a down unless resetState removed the message first, and marks
				// the press as long so the release computes the held step count.
				a.this.longPressed = true;
				ar.a().a(16);
				break;
			}
		}
	}
}
