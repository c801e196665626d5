package org.calranor.geea.spark2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.calranor.horsehaven.adventures.R;
import com.calranor.horsehaven.adventures.SparkActivity;

import java.io.FileInputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Generic Loading Spinner
 * - Start LoadingSpinner for a given time.
 *   @param animations an array of strings that contain the image file names (with the path)
 *   @param positionX an array of floats that contains the X position of each animations normalized [-1..1]
 *   @param positionY an array of floats that contains the Y position of each animations normalized [-1..1]
 *   @param scaleX an array of floats that contains the X scale of each animations
 *   @param scaleY an array of floats that contains the Y scale of each animations
 *   @param spinner an array of floats that contains the rotation speed in radians per second
 *   @param time represents how long the loading spinner should be displayed in seconds. If not positive, no auto timer
 *   and use ResumeToMainUI to go back to main UI
 */
class LoadingSpinner extends SurfaceView implements Runnable {

	private Thread loadingThread = null;
	private SurfaceHolder surfaceHolder;
	private AtomicBoolean isLoading;
	private long lastTimeStamp;
	/**
	 * Set by StartLoadingSpinner before construction. The constructor and onDraw loop over
	 * image.length and index every array with it, so each array must be at least that long.
	 */
	private static String[] image;
	private Bitmap[] bmp;
	private Matrix[] transform;
	private static float time;
	private static float[] spinner, positionX, positionY, scaleX, scaleY;
	static LoadingSpinner instance;
	/**
	 * One shared timer. Each timed start schedules another ResumeToMainUI task.
	 */
	private static Timer timer = new Timer();

	public LoadingSpinner(Context context) {
		super(context);
		
 		setZOrderOnTop(true);
 		isLoading = new AtomicBoolean(false);
 		
 		int animCount = image.length;
 		bmp = new Bitmap[animCount]; 
 		transform = new Matrix[animCount]; 

 		float density = getResources().getDisplayMetrics().density;
 		
 		for (int i=0;i<animCount;i++){
 			try {            
 		    	FileInputStream imageStream = new FileInputStream(image[i]);
 		    	bmp[i] = BitmapFactory.decodeStream(imageStream);
 		    	imageStream.close();
 			} catch (Exception e){
 		    	// If the file cannot be opened or decoded, the app icon is drawn instead.
 		    	bmp[i] = BitmapFactory.decodeStream(getResources().openRawResource( R.drawable.icon ));
 			}

 			if ( bmp[i] == null ){
 				bmp[i] = BitmapFactory.decodeStream(getResources().openRawResource( R.drawable.icon ));
 			}
 			
 			float scalew = scaleX[i] * (bmp[i].getWidth());
 			float scaleh = scaleY[i] * (bmp[i].getHeight());
 			// Centres the scaled image on its position. For example, a 100 px bitmap at scale 2
 			// centred at x=540 gives xTran 540 - 100 = 440.
 			int xTran = (int)positionX[i] - (int)(scalew/2);
 			int yTran = (int)positionY[i] - (int)(scaleh/2);

 			transform[i] = new Matrix();
 			transform[i].postScale(scaleX[i], scaleY[i]);
 			transform[i].postTranslate(xTran, yTran);

   	 	}
 		surfaceHolder = getHolder();
 		surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
 		// The drawing thread lives only while the surface exists.
 		surfaceHolder.addCallback(new SurfaceHolder.Callback() {
 			public void surfaceDestroyed(SurfaceHolder holder) {
				stop();
			}

			public void surfaceCreated(SurfaceHolder holder) {
				start();
			}

			public void surfaceChanged(SurfaceHolder holder, int format, int width,
					int height) {
			}
		});
 		
 		lastTimeStamp = System.currentTimeMillis();
	}
	
	public static void StartLoadingSpinner (final Context context, String[] animations,float[] positionX,float[] positionY, float[] scaleX,float[] scaleY,float[] spinner,float time) {

		LoadingSpinner.image = animations;
		LoadingSpinner.spinner = spinner;
		LoadingSpinner.time = time;
		LoadingSpinner.scaleX = scaleX;
		LoadingSpinner.scaleY = scaleY;
		LoadingSpinner.positionX = new float[positionX.length];
		LoadingSpinner.positionY = new float[positionY.length];
		
		int[] deviceScreenSize = DeviceJava.GetDeviceScreenSize();
		
		for (int i=0;i<positionX.length;i++){
			// Maps [-1..1] to pixels. On a 1080-wide screen, -1 gives 0, 0 gives 540 and 1 gives
			// 1080.
			LoadingSpinner.positionX[i]  = (int)(deviceScreenSize[0] / 2 * positionX[i]) + (deviceScreenSize[0]/2);
			LoadingSpinner.positionY[i]  = (int)(deviceScreenSize[1] / 2 * positionY[i]) + (deviceScreenSize[1]/2);
		}
		
		SparkActivity.thiz.runOnUiThread(new Runnable() { 
			@Override
			public void run() {
				instance = new LoadingSpinner( context );
				SparkActivity.thiz.setContentView(instance);
			}
		});
		
		if (LoadingSpinner.time > 0) {
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					ResumeToMainUI();
				}
			};
			 
			// time is in seconds, so 2.5 becomes 2500 ms.
			timer.schedule(task, (long)(LoadingSpinner.time * 1000));
		}
	}
	
	public static void ResumeToMainUI() {
		// Nothing to do when no spinner is currently shown.
		if(instance == null)
			return;
		
		SparkActivity.thiz.runOnUiThread(new Runnable() { 
			@Override
			public void run() {
				SparkActivity.thiz.setContentView(R.layout.main);
				instance = null;
			}
		});
	}
	
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (canvas != null) {
			long now = System.currentTimeMillis();
			long elapsedTime = now - lastTimeStamp;
			
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			
			for (int i=0;i<image.length;i++){
				// Radians per second to degrees for the elapsed time
				float angle = (float)(spinner[i] * 57.29577951308232d) * elapsedTime / 1000f;
	 			// Rotation accumulates in the matrix around each image's centre, so each frame
	 			// adds only the angle for the time since the last frame.
	 			transform[i].postRotate(angle, positionX[i], positionY[i]);
	 			canvas.drawBitmap(bmp[i], transform[i], null);
	 		}
			
			invalidate();
			lastTimeStamp = now;
		}
	}
	
	public void run() {
		while (isLoading.get()) {
			// Get Canvas for draw into
			if (surfaceHolder != null && surfaceHolder.getSurface().isValid())
			{
				Canvas canvas = surfaceHolder.lockCanvas(null);
				if (canvas != null)
				{
					// draw() runs onDraw on this thread. The 16 ms sleep below aims at about 60
					// frames per second.
					draw(canvas);
					surfaceHolder.unlockCanvasAndPost(canvas);
				}
			}
			
			try {
				//30 FPS is 33.33 ms 
				//60 FPS is 16.66 ms 
				Thread.sleep(16);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void stop() {
		isLoading.set(false);
	
		try {
			// Blocks the caller until the drawing thread leaves its loop.
			loadingThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	
		loadingThread = null;
	}
	
	public void start() {
		isLoading.set(true);
		
		loadingThread = new Thread(this, "LoadingSpinner");
		loadingThread.start();
	}
}
