/*
 * Keeps a snapshot of one game controller's buttons, sticks, triggers and connection in public
 * static fields that other code polls. onCreate obtains the Controller, and the private
 * constructor it calls installs a single inner listener. The SDK then drives onKeyEvent,
 * onMotionEvent and onStateEvent, which overwrite the shared statics and raise m_bModified. Key
 * and motion events are dropped unless the Controller itself reports a connection, and getState(4)
 * decides whether d-pad keys and trigger axes are mirrored. onPause and onResume only forward to
 * the Controller, and onDestroy releases it so a later onCreate starts afresh.
 */
package org.calranor.geea.spark2;

import android.util.Log;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.KeyEvent;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;
import com.calranor.horsehaven.adventures.SparkActivity;

import java.util.UUID;

import tv.ouya.console.api.OuyaController;

/**
 * Mirrors the latest MOGA pad state in static fields that the listener writes on each event; once
 * onCreate has run there is one Controller and one listener until onDestroy.
 */
public class PadInputJava 
{
	/**
	 * Written only by onStateEvent from connection events; the key and motion handlers query the
	 * Controller directly instead of reading this flag.
	 */
	public static boolean	m_bConnected = false;
	
	/**
	 * Set by each new listener, so it changes every time onCreate runs after onDestroy.
	 */
	public static int		m_iControllerId = 0;
	
	/**
	 * OR of the *_MASK bits for buttons currently held; for example A and B down together give
	 * 0x02 | 0x04 = 0x06. Bits are removed one by one on release and the field is never reset as a
	 * whole, so it keeps its value across onDestroy.
	 */
	public static int		m_iButtonStates = 0 ;

	
	/**
	 * Combines raw key codes, not mask bits: each press ORs the code in and each release XORs it,
	 * for every key including those the switches ignore.
	 */
	public static int		m_iRawButtonValue = 0 ;
	
	/**
	 * Raw AXIS_X and AXIS_Y values, replaced on each accepted motion event.
	 */
	public static float		m_fLeftStickX = 0.0f ;
	public static float		m_fLeftStickY = 0.0f ;
	
	/**
	 * Taken from AXIS_Z and AXIS_RZ.
	 */
	public static float		m_fRightStickX = 0.0f ;
	public static float		m_fRightStickY = 0.0f ;
	
	/**
	 * Updated only when getState(4) is 1; otherwise they hold their last value.
	 */
	public static float		m_fLeftTrigger = 0.0f ;
	public static float		m_fRightTrigger = 0.0f ;
	
	/**
	 * Set to true by every accepted key, motion or connection event; nothing in this class sets it
	 * back to false, so clearing it is left to whoever polls the fields.
	 */
	public static boolean m_bModified = false;
	
	/**
	 * Holds the instance built by onCreate, which is the enclosing object the inner listener
	 * needs; onDestroy does not clear it.
	 */
	public static PadInputJava module=null;
	
	/**
	 * Non-null only between onCreate and onDestroy; the key and motion handlers and every
	 * lifecycle method check it before use.
	 */
	static  Controller mController=null;
	
	/**
	 * Guards the constructor against installing a second listener; onDestroy nulls it so the next
	 * onCreate can register a fresh one.
	 */
	public static MogaControllerListener mListener = null;
	
	/**
	 * Inner, non-static class, so it can only be created through a PadInputJava instance, which is
	 * why the private constructor builds it.
	 */
	public class MogaControllerListener implements ControllerListener
	{
 	   @Override
 	   public void onKeyEvent(KeyEvent event) {
 		   // Events arriving while the Controller does not report ACTION_CONNECTED are ignored
 		   // entirely, leaving every field and m_bModified untouched.
 		   if (mController == null || mController.getState(Controller.STATE_CONNECTION)!= Controller.ACTION_CONNECTED) {
 			   return;
 		   }
 		   // Raised before the action is examined, so ignored keys and actions other than down and
 		   // up still flag a change.
 		   m_bModified = true;
 		   int buttonValue=event.getKeyCode();
 		   // A press sets bits with OR, so repeated down events for a held key leave the state
 		   // unchanged.
 		   if (event.getAction() == KeyEvent.ACTION_DOWN) {
 			   m_iRawButtonValue |=buttonValue;
 			   // state 4: current product version (1 adds the d-pad, 0 has none)
 			   if(mController.getState(4)== 1){
 			   // Covers the face, shoulder, menu and d-pad keys; any other code falls to default
 			   // and changes only the raw value.
 			   switch(buttonValue) {
 			   	case KeyEvent.KEYCODE_BUTTON_X:
 			   		m_iButtonStates |=X_MASK;
 			   		break;
 			   	case KeyEvent.KEYCODE_BUTTON_A:
 			   		m_iButtonStates |=A_MASK;
 			   		
 			   		break;
 			   	case KeyEvent.KEYCODE_BUTTON_B:
 			   		m_iButtonStates |=B_MASK;
 			   		
 			   		break;
 			   	case KeyEvent.KEYCODE_BUTTON_Y:
 			   		m_iButtonStates |=Y_MASK;
 			   		break;
 			   	case KeyEvent.KEYCODE_BUTTON_L1:
 			   		m_iButtonStates |=L1_MASK;
 			   		break;
 			   	case KeyEvent.KEYCODE_BUTTON_R1:
 			   		m_iButtonStates |=R1_MASK;
 			   		break;
 			   	case KeyEvent.KEYCODE_BUTTON_L2:
 			   		m_iButtonStates |=L2_MASK;
 			   		break;
 			   	case KeyEvent.KEYCODE_BUTTON_R2:
 			   		m_iButtonStates |=R2_MASK;
 			   		break;
 			   	case KeyEvent.KEYCODE_BUTTON_START:
 			   		m_iButtonStates |=START_MASK;
 			   		break;
 			   	case KeyEvent.KEYCODE_BUTTON_SELECT:
 			   		m_iButtonStates |=SELECT_MASK;
 			   		break;
 			   	case KeyEvent.KEYCODE_BACK:
 			   		m_iButtonStates |=BACK_MASK;
 			   		break;
 				case KeyEvent.KEYCODE_DPAD_UP:
 					m_iButtonStates |=DPAD_UP_MASK;
 					break;
 				case KeyEvent.KEYCODE_DPAD_DOWN:
 					m_iButtonStates |=DPAD_DOWN_MASK;
 					break;
 				case KeyEvent.KEYCODE_DPAD_LEFT:
 					m_iButtonStates |=DPAD_LEFT_MASK;
 					break;
 				case KeyEvent.KEYCODE_DPAD_RIGHT:				
 					m_iButtonStates |=DPAD_RIGHT_MASK;
 					break;
 				default:
 					break;
 				}
 			   }
 			   else if(mController.getState(4)== 0)
 			   {
 					// Same mapping without the four d-pad keys, which here leave m_iButtonStates
 					// alone. When getState(4) is neither 1 nor 0, no mask changes at all.
 					switch(buttonValue) {
 				   	case KeyEvent.KEYCODE_BUTTON_X:
 				   		m_iButtonStates |=X_MASK;
 				   		break;
 				   	case KeyEvent.KEYCODE_BUTTON_A:
 				   		m_iButtonStates |=A_MASK;
 				   		
 				   		break;
 				   	case KeyEvent.KEYCODE_BUTTON_B:
 				   		m_iButtonStates |=B_MASK;
 				   		
 				   		break;
 				   	case KeyEvent.KEYCODE_BUTTON_Y:
 				   		m_iButtonStates |=Y_MASK;
 				   		break;
 				   	case KeyEvent.KEYCODE_BUTTON_L1:
 				   		m_iButtonStates |=L1_MASK;
 				   		break;
 				   	case KeyEvent.KEYCODE_BUTTON_R1:
 				   		m_iButtonStates |=R1_MASK;
 				   		break;
 				   	case KeyEvent.KEYCODE_BUTTON_L2:
 				   		m_iButtonStates |=L2_MASK;
 				   		break;
 				   	case KeyEvent.KEYCODE_BUTTON_R2:
 				   		m_iButtonStates |=R2_MASK;
 				   		break;
 				   	case KeyEvent.KEYCODE_BUTTON_START:
 				   		m_iButtonStates |=START_MASK;
 				   		break;
 				   	case KeyEvent.KEYCODE_BUTTON_SELECT:
 				   		m_iButtonStates |=SELECT_MASK;
 				   		break;
 				   	case KeyEvent.KEYCODE_BACK:
 				   		m_iButtonStates |=BACK_MASK;
 				   		break;
 				   	default:
 				   		break;
 			   	}
 			   }
 		   }
 		   else if(event.getAction() == KeyEvent.ACTION_UP) {
 			   // XOR undoes the press's OR, which relies on each release pairing with an earlier
 			   // recorded press of the same key.
 			   m_iRawButtonValue ^=buttonValue;
 			   // Mirrors the press branch, so each bit cleared here is one that branch could set
 			   // for the same getState(4) value.
 			   if(mController.getState(4)== 1) {
 			   switch(buttonValue) {
 			   	case KeyEvent.KEYCODE_BUTTON_X:
 			   		m_iButtonStates ^=X_MASK;
 			   		break;
 			   	case KeyEvent.KEYCODE_BUTTON_A:
 			   		m_iButtonStates ^=A_MASK;
 			   		
 			   		break;
 			   	case KeyEvent.KEYCODE_BUTTON_B:
 			   		m_iButtonStates ^=B_MASK;
 			   		
 			   		break;
 			   	case KeyEvent.KEYCODE_BUTTON_Y:
 			   		m_iButtonStates ^=Y_MASK;
 			   		break;
 			   	case KeyEvent.KEYCODE_BUTTON_L1:
 			   		m_iButtonStates ^=L1_MASK;
 			   		break;
 			   	case KeyEvent.KEYCODE_BUTTON_R1:
 			   		m_iButtonStates ^=R1_MASK;
 			   		break;
 			   	case KeyEvent.KEYCODE_BUTTON_L2:
 			   		m_iButtonStates ^=L2_MASK;
 			   		break;
 			   	case KeyEvent.KEYCODE_BUTTON_R2:
 			   		m_iButtonStates ^=R2_MASK;
 			   		break;
 			   	case KeyEvent.KEYCODE_BUTTON_START:
 			   		m_iButtonStates ^=START_MASK;
 			   		break;
 			   	case KeyEvent.KEYCODE_BUTTON_SELECT:
 			   		m_iButtonStates ^=SELECT_MASK;
 			   		break;
 			   	case KeyEvent.KEYCODE_BACK:
 			   		m_iButtonStates ^=BACK_MASK;
 			   		break;
 				case KeyEvent.KEYCODE_DPAD_UP:
 					m_iButtonStates ^=DPAD_UP_MASK;
 					break;
 				case KeyEvent.KEYCODE_DPAD_DOWN:
 					m_iButtonStates ^=DPAD_DOWN_MASK;
 					break;
 				case KeyEvent.KEYCODE_DPAD_LEFT:
 					m_iButtonStates ^=DPAD_LEFT_MASK;
 					break;
 				case KeyEvent.KEYCODE_DPAD_RIGHT:				
 					m_iButtonStates ^=DPAD_RIGHT_MASK;
 					break;			   					
 			   	default:
 			   		break;
 			   	}
 			   }
 			   else if(mController.getState(4)== 0)
 			   {
 					// Without d-pad cases, a d-pad release taken through this branch leaves its
 					// bit as it was.
 					switch(buttonValue) {
 				   	case KeyEvent.KEYCODE_BUTTON_X:
 				   		m_iButtonStates ^=X_MASK;
 				   		break;
 				   	case KeyEvent.KEYCODE_BUTTON_A:
 				   		m_iButtonStates ^=A_MASK;
 				   		
 				   		break;
 				   	case KeyEvent.KEYCODE_BUTTON_B:
 				   		m_iButtonStates ^=B_MASK;
 				   		
 				   		break;
 				   	case KeyEvent.KEYCODE_BUTTON_Y:
 				   		m_iButtonStates ^=Y_MASK;
 				   		break;
 				   	case KeyEvent.KEYCODE_BUTTON_L1:
 				   		m_iButtonStates ^=L1_MASK;
 				   		break;
 				   	case KeyEvent.KEYCODE_BUTTON_R1:
 				   		m_iButtonStates ^=R1_MASK;
 				   		break;
 				   	case KeyEvent.KEYCODE_BUTTON_L2:
 				   		m_iButtonStates ^=L2_MASK;
 				   		break;
 				   	case KeyEvent.KEYCODE_BUTTON_R2:
 				   		m_iButtonStates ^=R2_MASK;
 				   		break;
 				   	case KeyEvent.KEYCODE_BUTTON_START:
 				   		m_iButtonStates ^=START_MASK;
 				   		break;
 				   	case KeyEvent.KEYCODE_BUTTON_SELECT:
 				   		m_iButtonStates ^=SELECT_MASK;
 				   		break;
 				   	case KeyEvent.KEYCODE_BACK:
 				   		m_iButtonStates ^=BACK_MASK;
 				   		break;
 				   	default:
 				   		break;
 			   	}
 			   }
 		   }


 		   
 	   }

 	   @Override
 	   public void onMotionEvent(MotionEvent event) {
 		   // Same connection gate as onKeyEvent.
 		   if(mController == null || mController.getState(Controller.STATE_CONNECTION)!=Controller.ACTION_CONNECTED) {
 			   return;
 		   }
 		  m_bModified = true;
 		  // All four stick axes are overwritten together on every motion event, whatever
 		  // getAxisValue returns for each.
 		  m_fLeftStickX =  event.getAxisValue(MotionEvent.AXIS_X);
 		  m_fLeftStickY =  event.getAxisValue(MotionEvent.AXIS_Y);
 		  m_fRightStickX =  event.getAxisValue(MotionEvent.AXIS_Z);
 		  m_fRightStickY =  event.getAxisValue(MotionEvent.AXIS_RZ);
 		  // Triggers are read only for a getState(4) of 1; other values keep the previous trigger
 		  // readings.
 		  if(mController.getState(4)== 1) {
 			  m_fLeftTrigger = event.getAxisValue(MotionEvent.AXIS_LTRIGGER);
 			  m_fRightTrigger = event.getAxisValue(MotionEvent.AXIS_RTRIGGER);
 		  }
 	   }

 	   @Override
 	   public void onStateEvent(StateEvent event) {
 		   // Only connection changes are handled; other state kinds leave m_bModified as it was.
 		   switch (event.getState()) 
 		   {
 		   		case StateEvent.STATE_CONNECTION:
 		   			if (event.getAction() == StateEvent.ACTION_CONNECTED) {
 		   				// Raising m_bModified on both connect and disconnect lets pollers notice
 		   				// the change even when no input arrived.
 		   				Log.i("Spark2", "-----------------ACTION_CONNECTED");
 		   				m_bConnected = true;
 		   				m_bModified = true;
 		   			}
 		   			else if (event.getAction() == StateEvent.ACTION_DISCONNECTED) {
 		   				Log.i("Spark2", "-----------------ACTION_DISCONNECTED");
 		   				m_bConnected = false;
 		   				m_bModified = true;
 		   			}
 		   			break;
 		   		default:
 		   			break;
 		   }
 	   }
 	   /**
 	    * The private constructor builds at most one listener, so this id stays fixed from
 	    * onCreate to onDestroy.
 	    */
 	   public MogaControllerListener() {
 		   // Random client ID for this pad
 		   m_iControllerId = Math.abs(UUID.randomUUID().hashCode());
 	   }
	}



	/**
	 * Bitmask for button X.
	 */

	public static final int X_MASK = 0x01;
	
	/**
	 * Bitmask for button Y.
	 */

	

	public static final int Y_MASK = 0x08;

	
	/**
	 * Bitmask for button A.
	 */

	

	public static final int A_MASK = 0x02;

	
	/**
	 * Bitmask for button B.
	 */

	

	public static final int B_MASK = 0x04;

	
	/**
	 * Bitmask for left shoulder trigger L1.
	 */

	
	public static final int L1_MASK = 0x10;

	/**
	 * Bitmask for right shoulder trigger button R1.
	 */

	public static final int R1_MASK = 0x20;


	
	/**
	 * Like every mask here, a single distinct bit, so any set of held buttons ORs together without
	 * overlap.
	 */
	public static final int L2_MASK = 0x40;
	
	

	public static final int R2_MASK = 0x80;
	

	/**
	 * START sits at 0x200 above BACK's 0x100, and SELECT at 0x10000 above the d-pad bits, so the
	 * masks span bits 0 through 16 with none shared.
	 */
	public static final int START_MASK = 0x200;

	/**
	 * Bitmask for menu button SELECT.
	 */

	public static final int SELECT_MASK = 0x10000;
	
	/**
	 * Bitmask for menu button BACK.
	 */

	

	public static final int BACK_MASK = 0x100;


	/**
	 * Not set by any handler in this class; stick-click key codes fall to the default cases.
	 */
	public static final int LEFT_STICK_MASK = 0x400;


	public static final int RIGHT_STICK_MASK = 0x800;

	/**
	 * The d-pad bits are set only through the switch taken when getState(4) is 1.
	 */
	public static final int DPAD_UP_MASK = 0x1000;


	public static final int DPAD_DOWN_MASK = 0x2000;


	public static final int DPAD_LEFT_MASK = 0x4000;


	public static final int DPAD_RIGHT_MASK = 0x8000;


	
	/**
	 * Does nothing while a Controller is held, so repeat calls before onDestroy are harmless. The
	 * Controller must be assigned and initialised before the constructor runs, because the
	 * constructor calls setListener on it. SparkActivity.thiz must already be non-null.
	 */
	public static void onCreate() {
		if(mController ==null) {			
			mController=Controller.getInstance(SparkActivity.thiz);
			mController.init();
			module = new PadInputJava();
			OuyaController.init(SparkActivity.thiz.getApplicationContext());
		}
	}
	
	/**
	 * Private, so only onCreate builds instances; the mListener check keeps a second instance from
	 * replacing the registered listener.
	 */
	private PadInputJava() {
		if(mListener == null) {
			mListener = new MogaControllerListener();
			mController.setListener(mListener,null);
		}
	}
	
	/**
	 * Calls exit before dropping the references, and nulls the listener so the next onCreate
	 * registers a new one. The mirrored input fields and module keep their last values.
	 */
	public static void onDestroy() {
		if (mController != null) {
			mController.exit();
			mController = null;
			mListener = null;
		}
	}
	
	
	/**
	 * Forwards the pause to the Controller; a no-op before onCreate or after onDestroy.
	 */
	public static void onPause() {
		if(mController!=null) {
			mController.onPause();
		}
	}
	
	public static void onResume() {
		if(mController!=null) {
			mController.onResume();
		}
	}
	
}
