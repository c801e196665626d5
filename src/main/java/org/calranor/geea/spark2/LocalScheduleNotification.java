package org.calranor.geea.spark2;

import java.io.Serializable;

/**
 * Serializable with a fixed serialVersionUID. Changing that value makes instances serialized
 * earlier fail to deserialize.
 */
public class LocalScheduleNotification implements Serializable{


	/** 
	 * LocalScheduleNotification data structure. It contains the data needed to trigger a
	 * local notification.
	 * 
	 */
	private static final long serialVersionUID = 1001L;
	
	/**
	 *  - alertAction button title of the notification
	 */
	public String alertAction;
	
	/**
	 *  - alertBody message of the notification
	 */
	public String alertBody;
	
	/**
	 *  - notifTitle title of the local notification
	 */
	public String notifTitle;
	
	/**
	 *  - soundName is the filename to play on notification
	 */
	public String soundName;
	
	/**
	 *  - launchImage image name to load for the notification
	 */
	public String launchImage;
	
	public int badgeNumber;
	
	/**
	 *  - nextScheduleTime represents when the notification must trigger
	 */
	public long nextScheduleTime;
	
	public long repeatingInterval;
	
	/**
	 *  - tag uniquely identifies a notification
	 */
	public int tag;
}
