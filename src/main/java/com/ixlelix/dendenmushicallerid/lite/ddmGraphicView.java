/*
 * Draws a layered figure from drawable resources looked up by each part's id: an optional
 * full-screen background, a base box, then shell, body, eyes, mouth and accessory on top. The
 * constructor decodes and downscales every bitmap up front. Still modes get one frame per face
 * part, and animated modes get every frame. changeParts reloads only the parts whose id changed.
 * In animated modes each onDraw advances frame counters and posts a delayed invalidate, so drawing
 * repeats until stopAnimation or destroyView sets a flag. destroyView recycles and nulls every
 * bitmap, so onDraw cannot run after it.
 */
package com.ixlelix.dendenmushicallerid.lite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;

import java.util.Random;

public class ddmGraphicView extends View {

	public static int MODE_SIMPLE_DISPLAY = 0; //default mode just shows body parts without animation
	public static int MODE_SELECT_PART = 1;	//part selection mode, no animation
	public static int MODE_CALLING_DISPLAY = 2; //calling mode
	public static int MODE_RINGING_DISPLAY = 3; //ringing mode
	public static int MODE_CALL_ANSWERING_DISPLAY = 4; //answering mode
	public static int MODE_CLOSE_DISPLAY = 5; //close mode
	public static int MODE_OPEN_DISPLAY = 6; //open mode
	
	private ddmPart body;
	private ddmPart shell;
	private ddmPart eyes;
	private ddmPart mouth;
	private ddmPart accessory;
	private ddmPart background;
	
	private Bitmap background_img;
	private Bitmap background_box_img;
	private Bitmap body_img;
	private Bitmap shell_img;
	private Bitmap mouth_img[];
	private Bitmap eyes_img[];
	private Bitmap accessory_img;
	
	/**
	 * Chooses what onDraw does: the simple and select modes draw one still frame and schedule
	 * nothing, and every other value schedules another redraw.
	 */
	private int mode = MODE_SIMPLE_DISPLAY;
	
	private int imageResource;
	
	private Rect canvasSize;
	
	private Paint paint;
	private Random randomGenerator;
	
	/**
	 * onDraw computes yBox before drawing the face, and drawMouth and drawEyes read it, so they
	 * are only valid after that step.
	 */
	private int xBox, yBox, xBody, yBody;
	
	/**
	 * Frame indexes into eyes_img and mouth_img, kept across onDraw calls so each redraw continues
	 * the animation.
	 */
	private int eyesLoop, mouthLoop;
	
	/**
	 * toOpen is the mouth's direction in answering mode; the other two flags block new redraws
	 * from being scheduled.
	 */
	private boolean toOpen, destroyViewFlag, stopAnimationFlag;
	
	/**
	 * Counts ringing frames to insert a longer pause after a burst of quick ones.
	 */
	private int delayCounter;
	
	/**
	 * Screen density converts the parts' dp offsets into pixels; SCALE shrinks every part bitmap
	 * by half.
	 */
	private float density;
	private float SCALE;
	
	private Context context;
	
	/**
	 * Shared decode options, reused by every bitmap decode in this view.
	 */
	private BitmapFactory.Options opts;
	
	public ddmGraphicView(Context context, int mode, ddmPart body, ddmPart shell, ddmPart eyes, ddmPart mouth, ddmPart accessory, ddmPart background) {
		super(context);
		
		background_img = null;
		density  = getResources().getDisplayMetrics().density;
		SCALE = 0.5f;
		
		paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
		
		xBox = 0;
		yBox = 0;
		xBody = 0;
		yBody = 0;
		eyesLoop = 0;
		mouthLoop = 0;
		toOpen = true;
		delayCounter = 0;
		
		destroyViewFlag = false;
		stopAnimationFlag = false;
		
		this.body = body;
		this.shell = shell;
		this.eyes = eyes;
		this.mouth = mouth;
		this.accessory = accessory;
		this.background = background;
		this.context = context;
		
		this.mode = mode;
		
		opts = new BitmapFactory.Options();
		opts.inDither = false;
		opts.inPurgeable = true;
		opts.inInputShareable = true;
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		
		// Part-select mode never shows a background, so it gets a transparent box instead of the
		// background's own base image.
		if (mode != MODE_SELECT_PART && background != null) {
			initBackgroundImg();
		} else {
			background_box_img = initImage("drawable/background_box_transparent", SCALE * 0.85f, context);

		}
		
		body_img = initImage("drawable/" + body.part_id + "_1", SCALE, context);
		shell_img = initImage("drawable/" + shell.part_id + "_1", SCALE, context);
		accessory_img = initImage("drawable/" + accessory.part_id + "_1", SCALE, context);
		
		// Still modes hold one frame each: mouth frame 1 and the last eye frame, so eyes_img[0]
		// matches the frame answering mode shows.
		if (mode == MODE_SELECT_PART || mode == MODE_SIMPLE_DISPLAY) {
			mouth_img = new Bitmap[1];
			mouth_img[0] = initImage("drawable/" + mouth.part_id + "_1", SCALE, context);
			eyes_img = new Bitmap[1];
			eyes_img[0] = initImage("drawable/" + eyes.part_id + "_" + eyes.part_pieces, SCALE, context);
		} else {
			// Animated modes load frames 1..part_pieces into slots 0..part_pieces-1, which the
			// loop counters index.
			mouth_img = new Bitmap[mouth.part_pieces];
			for (int i = 0; i < mouth.part_pieces; i++) {
				mouth_img[i] = initImage("drawable/" + mouth.part_id + "_" + (i+1), SCALE, context);
			}
			eyes_img = new Bitmap[eyes.part_pieces];
			for (int i = 0; i < eyes.part_pieces; i++) {
				eyes_img[i] = initImage("drawable/" + eyes.part_id + "_" + (i+1), SCALE, context);
			}
		}
		
		randomGenerator = new Random();
		
		// The view has no size yet during construction; onDraw refills this rectangle from the
		// clip bounds on every frame.
		canvasSize = new Rect(0, 0, getWidth(), getHeight()); //default to current view size

		
	}
	
	private Bitmap initImage(String path, float scale, Context context) {
		
		// imageResource is only a scratch value, overwritten by every lookup.
		imageResource = this.getResources().getIdentifier(path, "drawable", context.getPackageName());
		return getResizedBitmap(BitmapFactory.decodeResource(getResources(), imageResource, opts), scale);

	}
	
	private void initBackgroundImg() {
		
		// Example: a 1080x1920 screen with a 720x1000 image gives 1.5, whose height of 1500 is
		// short of 1920, so the scale becomes 1.92 and the wider result is drawn from the top-left
		// corner.
		int deviceWidth = context.getResources().getDisplayMetrics().widthPixels;
		int deviceHeight = context.getResources().getDisplayMetrics().heightPixels;
		
		imageResource = this.getResources().getIdentifier("drawable/" + background.part_id + "_1", "drawable", context.getPackageName());
		
		// The old bitmap is recycled before the new one replaces it, so a background change does
		// not keep both.
		if (background_img != null) {
			background_img.recycle();
		}
		
		background_img = BitmapFactory.decodeResource(getResources(), imageResource, opts);
		
		// scale to fill the screen width, or the height if the width is not enough
		float background_scale = (float) deviceWidth / background_img.getWidth();
		if (background_img.getHeight() * background_scale < deviceHeight) {
			background_scale = (float) deviceHeight / background_img.getHeight();
		}
		
		background_img = getResizedBitmap(background_img, background_scale);
		
		if (background_box_img != null) {
			background_box_img.recycle();
		}
		
		// The standing box comes from the background's own base image at 0.85 of the part scale.
		background_box_img = initImage("drawable/" + background.part_id + "_base", SCALE * 0.85f, context);

	}
	
	public void changeParts(ddmPart body, ddmPart shell, ddmPart eyes, ddmPart mouth, ddmPart accessory, ddmPart background) {
		
		// Reloads the background only outside select mode, and only when a new one is given and it
		// differs from the current one.
		if (mode != MODE_SELECT_PART && background != null && (this.background == null || this.background.part_id != background.part_id)) {
			this.background = background;
			initBackgroundImg();
		}
		
		if (this.body.part_id != body.part_id) {
			this.body = body;
			body_img.recycle();
			body_img = initImage("drawable/" + body.part_id + "_1", SCALE, context);
		}
		
		if (this.shell.part_id != shell.part_id) {
			this.shell = shell;
			shell_img.recycle();
			shell_img = initImage("drawable/" + shell.part_id + "_1", SCALE, context);
		}
		
		if (this.mouth.part_id != mouth.part_id) {
			this.mouth = mouth;
			// Only slot 0 is reloaded, the frame the still modes draw.
			mouth_img[0].recycle();
			mouth_img[0] = initImage("drawable/" + mouth.part_id + "_1", SCALE, context);
		}
		
		if (this.eyes.part_id != eyes.part_id) {
			this.eyes = eyes;
			eyes_img[0].recycle();
			eyes_img[0] = initImage("drawable/" + eyes.part_id + "_" + eyes.part_pieces, SCALE, context);
		}
		
		if (this.accessory.part_id != accessory.part_id) {
			this.accessory = accessory;
			accessory_img.recycle();
			accessory_img = initImage("drawable/" + accessory.part_id + "_1", SCALE, context);
		}
		
		invalidate();
		
	}
	
	public void setMode(int mode) {
		
		this.mode = mode;
		
		invalidate();
		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);
		long startDrawTime = System.currentTimeMillis();

		int timeFrame = 10000;
		
		canvas.getClipBounds(canvasSize);
		
	    if (mode != MODE_SELECT_PART && background != null) {
	    	
			// Known background ids fill the canvas with a solid colour under the background
			// bitmap; any other id leaves the canvas as it is.
			if (background.part_id.equals("background_1")) {
				canvas.drawColor(Color.parseColor("#39b54a"));
			} else if (background.part_id.equals("background_2")) {
				canvas.drawColor(Color.parseColor("#231f20"));
			} else if (background.part_id.equals("background_3")) {
				canvas.drawColor(Color.parseColor("#edb059"));
			} else if (background.part_id.equals("background_4")) {
				canvas.drawColor(Color.parseColor("#d6f1fb"));
			} else if (background.part_id.equals("background_5")) {
				canvas.drawColor(Color.parseColor("#c49564"));
			}

			canvas.drawBitmap(background_img, 0, 0, paint);
	    }
	    
	    // The box is centred and its bottom is pushed 10dp below the canvas bottom; for example, a
	    // 720px canvas and a 300px box give xBox 210.
	    xBox = Math.round(canvas.getWidth()/2 - background_box_img.getWidth()/2);
	    yBox = Math.round(canvasSize.height() - background_box_img.getHeight() + (10 * density));
	    
	    // box is for standing
	    canvas.drawBitmap(background_box_img, xBox, yBox, paint);
	    
	    int xShell = Math.round(canvas.getWidth()/2 - shell_img.getWidth()/2 + (1 * density));
	    int yShell;
	    // When the body's type-1 offset equals 55, the other parts use their type-1 offsets;
	    // otherwise they use their type-2 offsets.
	    if (body.body_type_1_coords == 55) {
	    	yShell = Math.round(yBox - shell_img.getHeight() + (shell.body_type_1_coords * density));
	    } else {
	    	yShell = Math.round(yBox - shell_img.getHeight() + (shell.body_type_2_coords * density));
	    }
	    
	    canvas.drawBitmap(shell_img, xShell, yShell, paint);
	    
	    xBody = Math.round(canvas.getWidth()/2 - body_img.getWidth()/2);
	    // The body always uses its own type-1 offset, whatever the branch above chose.
	    yBody = Math.round(yBox - body_img.getHeight() + (body.body_type_1_coords * density));

	    canvas.drawBitmap(body_img, xBody, yBody, paint);

	    if (mode == MODE_SIMPLE_DISPLAY || mode == MODE_SELECT_PART) {
	    	drawMouth(0, canvas);
			drawEyes(0, canvas);
	    } else if (mode == MODE_CALLING_DISPLAY) {
			drawMouth(0, canvas);
			drawEyes(0, canvas);
	    } else if (mode == MODE_RINGING_DISPLAY) {
			drawEyes(0, canvas);
	    	drawMouth(mouthLoop, canvas);
	    	// Toggles between mouth frames 0 and 1, so ringing mode needs at least two mouth
	    	// frames loaded.
	    	if (mouthLoop == 0) {
	    		mouthLoop = 1; // mouth open - close - open
	    	} else {
	    		mouthLoop = 0;
	    	}
			// The first burst runs counters 0 to 9 at 125ms. At 10 the delay is 800ms and the
			// counter resets to 0, then increments to 1, so later bursts have nine quick frames.
			if (delayCounter < 10) {
				timeFrame = 125; // 8 frames/second
			} else {
				timeFrame = 800;
				delayCounter = 0;
			}
			delayCounter++;
	    } else if (mode == MODE_CALL_ANSWERING_DISPLAY) {
	    	// Eyes stay on their last frame while the mouth opens and closes.
	    	drawEyes(eyes.part_pieces - 1, canvas);
    		if (mouthLoop < mouth.part_pieces - 1 && toOpen) { // check boundaries
    			mouthLoop ++;
    		}
    		if (mouthLoop > 0 && toOpen == false) { // check boundaries
    			mouthLoop --;
    		}
    		// Example with 3 mouth frames: 0 to 1 at 70ms, then 2 flips toOpen with a pause of 0
    		// to 450ms. Back at 1 the delay is 70ms, then 0 pauses for 0 to 1800ms.
    		if (toOpen == true && mouthLoop == mouth.part_pieces - 1) {
    			toOpen = false;
    			drawMouth(mouthLoop, canvas);
    			timeFrame = randomGenerator.nextInt(10) * 50;
    		} else if (toOpen == false && mouthLoop == 0) {
    			toOpen = true;
    			drawMouth(mouthLoop, canvas);
    			timeFrame = randomGenerator.nextInt(10) * 200;
    		} else {
    			drawMouth(mouthLoop, canvas);
   				timeFrame = 70;
    		}
	    } else if (mode == MODE_CLOSE_DISPLAY) {
			// Close mode steps both counters down one frame every 70ms and then keeps redrawing
			// frame 0.
			drawEyes(eyesLoop, canvas);
			drawMouth(mouthLoop, canvas);
			if (mouthLoop > 0) {
				mouthLoop --;
			}
			if (eyesLoop > 0) {
				eyesLoop --;
			}
			timeFrame = 70;
	    } else if (mode == MODE_OPEN_DISPLAY) {
			drawEyes(eyesLoop, canvas);
			drawMouth(mouthLoop, canvas);
			// Once the eyes reach their last frame, the view switches to answering mode, which
			// continues from the current mouth frame.
			if (eyesLoop == eyes.part_pieces - 1) {
				setMode(MODE_CALL_ANSWERING_DISPLAY);
			}
			if (mouthLoop < mouth.part_pieces - 1) {
				mouthLoop ++;
			}
			if (eyesLoop < eyes.part_pieces - 1) {
				eyesLoop ++;
			}
			timeFrame = 70;
	    }
	    
	    // The accessory is drawn last so it sits above every other part.
	    int xAccessory = (int) (Math.round(canvas.getWidth()/2 - accessory_img.getWidth()/2) + (1 * density));
	    int yAccessory;
	    if (body.body_type_1_coords == 55) {
	    	yAccessory = Math.round(yBox - (accessory.body_type_1_coords * density));
	    } else {
	    	yAccessory = Math.round(yBox - (accessory.body_type_2_coords * density));
	    }
	    
	    canvas.drawBitmap(accessory_img, xAccessory, yAccessory, paint);
	
		long endDrawTime = System.currentTimeMillis();
		// Draw time is subtracted from the frame time, so a 125ms frame that took 15ms to draw
		// waits 110ms; slow draws clamp the delay to 0.
		int redrawDelay = (int) (timeFrame - (endDrawTime - startDrawTime));
		if (redrawDelay < 0) {
			redrawDelay = 0;
		}
		if (mode != MODE_SIMPLE_DISPLAY && mode != MODE_SELECT_PART) {
			delayInvalidate(redrawDelay);
		}
	}
	
	private void drawMouth(int mouthNum, Canvas canvas) {
		
	    // The mouth is centred horizontally and placed its dp offset above the box top.
	    int xMouth = Math.round(canvas.getWidth()/2 - mouth_img[mouthNum].getWidth()/2);
	    int yMouth;
	    if (body.body_type_1_coords == 55) {
	    	yMouth = Math.round(yBox  - (mouth.body_type_1_coords * density));
	    } else {
	    	yMouth = Math.round(yBox - (mouth.body_type_2_coords * density));
	    }
	    
	    canvas.drawBitmap(mouth_img[mouthNum], xMouth, yMouth, paint);
		
	}
	
	private void drawEyes(int eyesNum, Canvas canvas) {
		
	    // The eyes are centred, then shifted 1.5dp to the right.
	    int xEyes = (int) (Math.round(canvas.getWidth()/2 - eyes_img[eyesNum].getWidth()/2) + (1.5 * density));
	    int yEyes;
	    if (body.body_type_1_coords == 55) {
	    	yEyes = Math.round(yBox - (eyes.body_type_1_coords * density));
	    } else {
	    	yEyes = Math.round(yBox  - (eyes.body_type_2_coords * density));
	    }
	    
	    canvas.drawBitmap(eyes_img[eyesNum], xEyes, yEyes, paint);
		
	}
	
	private void delayInvalidate(int millSecs) {
		
		// The flags are checked only when a redraw is posted, so a callback already posted still
		// runs once.
		if (!destroyViewFlag && !stopAnimationFlag) {
			// The Handler attaches to the calling thread's looper; onDraw and startAnimation post
			// from the thread they run on.
			new Handler().postDelayed(new Runnable(){
	
				@Override
				public void run() {
					invalidate(); //refresh the canvas after millSecs
				}
				
			}, millSecs);
		}
		
	}

	/**
	 * Example: a 400x300 bitmap at scale 0.5 becomes 200x150. The source is recycled only when
	 * createScaledBitmap returned a different object.
	 */
	private Bitmap getResizedBitmap(Bitmap bm, float scale) {
		int width = Math.round(bm.getWidth() * scale);
		int height = Math.round(bm.getHeight() * scale);
		// The decoded original is only needed for the scaled copy.
		Bitmap resized = Bitmap.createScaledBitmap(bm, width, height, true);
		if (resized != bm) {
			bm.recycle();
		}
		return resized;
	}
	
	public void stopAnimation() {
		stopAnimationFlag = true;
	}


	public void startAnimation() {
		stopAnimationFlag = false;
		// Restarts the self-scheduling loop with a near-immediate redraw.
		delayInvalidate(10);
	}
	
	public void destroyView() {
		
		// Setting this flag first stops any further redraws from being scheduled, before the
		// bitmaps below are released.
		destroyViewFlag = true;
		
		if (background_img != null) {
			background_img.recycle();
		}
		background_img = null;
		
		if (background_box_img != null) {
			background_box_img.recycle();
		}
		background_box_img = null;
		
		if (body_img != null) {
			body_img.recycle();
		}
		body_img = null;
		
		if (shell_img != null) {
			shell_img.recycle();
		}
		shell_img = null;
		
		if (accessory_img != null) {
			accessory_img.recycle();
		}
	    accessory_img = null;
		
		if (mouth_img != null) {
			for (int i = 0; i < mouth_img.length; i++) {
				if (mouth_img[i] != null) {
					mouth_img[i].recycle();
				}
			}
		}
		mouth_img = null;
		
		if (eyes_img != null) {
			for (int i = 0; i < eyes_img.length; i++) {
				if (eyes_img[i] != null) {
					eyes_img[i].recycle();
				}
			}
		}
		eyes_img = null;
		
	}

}
