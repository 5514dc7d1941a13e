/*
 * Registers itself for the linear-acceleration and gravity sensors as soon as it is constructed
 * and turns their events into calls on one SensorsListener. Gravity readings are passed on as
 * rotation at most once per 100 ms, while linear-acceleration readings are checked against a fixed
 * threshold to report shakes. No event reaches the listener until setOnShakeListener has been
 * called; stop unregisters this object from every sensor.
 */
package org.qtproject.whalesbot.scratch;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

public class SensorManagerHelper implements SensorEventListener {

	private Context context;

	private SensorManager sensorManager;

	/**
	 * Holds the sensor from the last lookup in start.
	 */
	private Sensor sensor;
	
    private float lastX;
    private float lastY;
    private float lastZ;
    private final int SPEED_SHRESHOLD = 5000;

    public interface SensorsListener {
		public void onShake();
		public void onAcclerationChanged(float x, float y, float z);
		public void onRotationChanged(float x, float y, float z);
	}
	private SensorsListener sensorListener;


	/**
	 * 限制回调频率的时间间隔
	 */
	public class TimeInterval {
		private long uptateIntervalTime = 50;
		private long lastUpdateTime = 0;

		public TimeInterval(long t) {
			this.uptateIntervalTime = t;
		}

		public void setInterval(long t) {
			this.uptateIntervalTime = t;
		}

		/**
		 * 距离上一次更新是否已超过时间间隔，超过则记录本次时间
		 * @return 是否已超过间隔
		 */
		public boolean update() {
			long currentUpdateTime = System.currentTimeMillis();
			long timeInterval = currentUpdateTime - lastUpdateTime;
			if (timeInterval < uptateIntervalTime ) {
				return false;
			}
			lastUpdateTime = currentUpdateTime;
			return true;
		}
	}

	/**
	 * 100ms刷新
	 */
	private final TimeInterval acclInterval = new TimeInterval(100);
	private final TimeInterval rotationInterval = new TimeInterval(100);

	public SensorManagerHelper(Context context) {
		this.context = context;
		start();
	}

	/**
	 * If the sensor service or a sensor type is unavailable, that part is skipped and no events of
	 * that type arrive.
	 */
	public void start() {
		// 获得传感器管理器
		sensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager != null) {
			// 获得线性加速度传感器和重力传感器
			int []types = new int[]{
					Sensor.TYPE_LINEAR_ACCELERATION,
					Sensor.TYPE_GRAVITY
			};
			for(int type : types){
				sensor = sensorManager
						.getDefaultSensor(type);
				if (sensor != null) {
					// 注册监听函数
					// SensorManager.SENSOR_DELAY_FASTEST(0毫秒)
					// SensorManager.SENSOR_DELAY_GAME(20毫秒)
					// SensorManager.SENSOR_DELAY_NORMAL(200毫秒)
					// SensorManager.SENSOR_DELAY_UI(60毫秒)
					sensorManager.registerListener(this, sensor,
							SensorManager.SENSOR_DELAY_GAME);
					Log.e("Sensor", String.format("registerListener type : %d ", type));
				}
			}
		}
		Log.e("Sensor","SensorManagerHelper start");
	}
	public void stop(){
		sensorManager.unregisterListener(this);
	}

	public void setOnShakeListener(SensorsListener listener) {
		sensorListener = listener;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Events may arrive before setOnShakeListener is called.
		if (sensorListener == null) {
			return;
		}
		switch (event.sensor.getType()){
			case Sensor.TYPE_LINEAR_ACCELERATION:
				acclerationHandler(event);
				break;
			case Sensor.TYPE_GRAVITY:
				rotationHandler(event);
				break;
		}
	}
	/**
	 * 处理重力传感器数据
	 * @param event
	 */
	void rotationHandler(SensorEvent event){
		// Readings arriving within 100 ms of the last forwarded one are dropped, not queued.
		if (rotationInterval.update()) {
			sensorListener.onRotationChanged(event.values[0], event.values[1], event.values[2]);
		}
	}
	/**
	 * 处理加速度
	 * @param event
	 */
	void acclerationHandler(SensorEvent event){
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		// Each axis is divided by 10 and compared with 1.5, so a shake is any axis above 15 m/s²
		// in magnitude: x = 16 gives 1.6 and fires onShake, x = -14 gives 1.4 and does not. This
		// path has no throttle, so a sustained jolt fires on every event.
		float speedX = (float) (x / 10.0);
		float speedY = (float) (y / 10.0);
		float speedZ = (float) (z / 10.0);
		if (Math.abs(speedX) > 1.5 || Math.abs(speedY) > 1.5
				|| Math.abs(speedZ) > 1.5) {
			sensorListener.onShake();
		}
	}
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}
}
