/*
 * Routes Android key and motion events to handlers: mouse presses become click, double-click,
 * middle and scroll callbacks, scanner keystrokes are assembled into barcodes, and keyboard
 * keystrokes become commands, characters or barcodes. doEvent is the entry point; it asks
 * ShopApplication which kind of device sent a KeyEvent and hands scanner and keyboard keys to an
 * InputController created lazily per device id, which holds that device's buffers and timestamps.
 * Double clicks and double Enter each use a Waiter: the first press starts it, and a second press
 * while it is pending sets a result. Subclasses implement onBarcodeScanned and onKeyboardCommand
 * and may override the mouse hooks and isBarcodeComplete.
 */
package com.pelvorio.comm.device;

import android.os.Build;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.pelvorio.comm.app.ShopApplication;
import com.pelvorio.comm.device.input.ScannerControl;
import com.pelvorio.comm.ui.activity.BaseActivity;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.BarcodeCheck;
import com.pelvorio.comm.utils.Logger;
import com.pelvorio.comm.utils.Waiter;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public abstract class InputDeviceListener
{
	/**
	 * One InputController per device id, so characters from two scanners or keyboards never share
	 * a buffer.
	 */
	Map<Integer, InputController> devicesInputData = new HashMap<>();

	/**
	 * Window in milliseconds within which a further barcode from the same device is dropped; the
	 * no-argument constructor uses 300.
	 */
	int default_dup_mills = 300;
	int dup_mills;

	/**
	 * Each waiter is non-null only while a first press is waiting for a possible second one; its
	 * callback sets it back to null.
	 */
	Waiter<Boolean> left_db_click_waiter = null;
	Waiter<Boolean> right_db_click_waiter = null;
	Waiter<Boolean> db_enter_waiter = null;


	public InputDeviceListener()
	{
		dup_mills = default_dup_mills;
	}

	public InputDeviceListener(int dup_milis)
	{
		this.dup_mills = dup_milis;
	}

	/**
	 * Synchronized so that concurrent first calls for one id cannot create two controllers; the
	 * first call for an id creates and stores it.
	 */
	synchronized InputController getInputController(int id)
	{
		if (devicesInputData.containsKey(id))
			return devicesInputData.get(id);

		InputController ctrl = new InputController(id);
		devicesInputData.put(id, ctrl);
		return ctrl;
	}

	protected boolean isScannerInput(KeyEvent event)
	{
		return ShopApplication.theOne.isScannerDeviceValid(event.getDevice());
	}

	protected boolean isKeyboardInput(KeyEvent event)
	{
		return ShopApplication.theOne.isKeyboardDeviceValid(event.getDevice());
	}

	/**
	 * Forwards to the application, refreshes the current activity and always reports the input as
	 * handled.
	 */
	public boolean onKeyboardExpression(KEYBOARD_CMD_TYPE cmd, String s)
	{
		ShopApplication.theOne.onKeyboardExpression(cmd, s);
		BaseActivity.refreshCurrentActivity();

		return true;
	}

	/**
	 * Any other meta state, or a num lock change, goes to onKeyboardExpression rather than the
	 * subclass command handler.
	 */
	protected void onKeyboardCommand(KEYBOARD_CMD_TYPE cmd, String s, int meta)
	{
		// 0x200000 is the meta state with only num lock on
		if (meta == 0x200000 && cmd != KEYBOARD_CMD_TYPE.NUM_LOCK_ON && cmd != KEYBOARD_CMD_TYPE.NUM_LOCK_OFF)
			onKeyboardCommand(cmd, s);
		else
			onKeyboardExpression(cmd, s);
	}

	/**
	 * Any non-empty barcode counts as complete by default; an override returning false makes
	 * onScanned deliver the barcode 300 ms later.
	 */
	protected boolean isBarcodeComplete(String s)
	{
		return !s.isEmpty();
	}

	public enum KEYBOARD_CMD_TYPE
	{
		ENTER,
		DOUBLE_ENTER,
		CHARS_CMD,
		ESCAPE,
		DELETE,
		NUM_LOCK_ON,
		NUM_LOCK_OFF,
		TAB,
		CHAR,
	}

	/**
	 * Both the scanner and keyboard paths here pass a null ScannerControl.
	 */
	protected abstract boolean onBarcodeScanned(ScannerControl scannerControl, String barcode);
	protected abstract void onKeyboardCommand(KEYBOARD_CMD_TYPE cmd, String s);

	/**
	 * The mouse hooks do nothing by default; only the return value of onMouseMiddleDown affects
	 * whether an event is consumed.
	 */
	protected boolean onMouseScroll(boolean up)
	{
		return false;
	}

	protected boolean onMouseMiddleDown()
	{
		return false;
	}

	protected boolean onMouseLeftDbClick()
	{
		return false;
	}
	protected boolean onMouseLeftClick()
	{
		return false;
	}

	protected boolean onMouseRightDbClick()
	{
		return false;
	}
	protected boolean onMouseRightClick()
	{
		return false;
	}

	/**
	 * Off by default, so Enter on an empty buffer sends ENTER at once.
	 */
	protected boolean isDoubleClickEnable()
	{
		return false;
	}

	/**
	 * A device counts as a mouse when its keyboard type is non-alphabetic and its name contains
	 * "Mouse" (case-sensitive); a null device never does.
	 */
	boolean isMouseClick(InputDevice device)
	{
		if (device == null)
			return false;

		if (device.getKeyboardType() == InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC &&
			device.getName().contains("Mouse"))
			return true;

		return false;
	}

	public boolean doEvent(MotionEvent event)
	{
		InputDevice dev = event.getDevice();

		if (isMouseClick(dev))
		{
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				Logger.app_log("%s,%d,%d,%d,%d",dev.getName(),event.getAction(),event.getButtonState(),event.getActionIndex(),event.getActionMasked());
				// Compared with ==, so this matches only when the middle button alone is down.
				if (event.getButtonState() == MotionEvent.BUTTON_TERTIARY)
					return onMouseMiddleDown();

				// The first press starts a 500 ms wait; a second press while it is pending sets
				// the result, which the callback reports as a double click, while a null result is
				// reported as a single click.
				if (left_db_click_waiter == null)
				{
					left_db_click_waiter = new Waiter<>();
					left_db_click_waiter.startWait(500, new Waiter.IWaitListener()
					{
						@Override
						public void onResult(Object o)
						{
							left_db_click_waiter = null;
							if (o != null)
								onMouseLeftDbClick();
							else
								onMouseLeftClick();
						}
					});
				}
				else
					left_db_click_waiter.setResult(true);

				// Left presses are consumed here even though the click hooks run later from the
				// waiter callback.
				return true;
			}
			else if (event.getAction() == MotionEvent.ACTION_SCROLL)
			{
				// A negative vertical axis value is reported as scrolling down (false), zero or
				// positive as up.
				if (event.getAxisValue(MotionEvent.AXIS_VSCROLL) < 0.0f)
					onMouseScroll(false);
				else
					onMouseScroll(true);
				return true;
			}
		}
		// Non-mouse motion events, and mouse actions other than press or scroll, are left
		// unconsumed.
		return false;
	}

	public boolean doEvent(KeyEvent event)
	{
		// Only down and up actions are handled; other actions pass through unconsumed.
		if (event.getAction() != KeyEvent.ACTION_DOWN &&
			event.getAction() != KeyEvent.ACTION_UP)
			return false;

		if (isMouseClick(event.getDevice()))
		{
			// Mouse buttons act on key-down only; key-up is swallowed so it triggers nothing else.
			if (event.getAction() == KeyEvent.ACTION_UP)
				return true;

			// The mouse's right button arrives as BACK and gets the same 500 ms single/double
			// logic as the left button; MENU counts as a middle press and is consumed only if that
			// hook returns true.
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
			{
				if (right_db_click_waiter == null)
				{
					right_db_click_waiter = new Waiter<>();
					right_db_click_waiter.startWait(500, new Waiter.IWaitListener()
					{
						@Override
						public void onResult(Object o)
						{
							right_db_click_waiter = null;
							if (o != null)
								onMouseRightDbClick();
							else
								onMouseRightClick();
						}
					});
				}
				else
					right_db_click_waiter.setResult(true);

				return true;
			}
			else if (event.getKeyCode() == KeyEvent.KEYCODE_MENU)
				if (onMouseMiddleDown())
					return true;
		}
		else if (isScannerInput(event))
		{
			// Scanner keys go to this device's controller and are always consumed, whatever
			// onScanned does with them.
			getInputController(event.getDeviceId()).onScanned(event);
			return true;
		}
		else if (isKeyboardInput(event))
		{
			// Keyboard keys are likewise always consumed.
			getInputController(event.getDeviceId()).onInput(event);
			return true;
		}
		else if (ShopApplication.theOne.getDeviceRole() == 11 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			// For device role 11 on API 16 and later, keys from virtual devices, and on API 29 and
			// later from external devices, are reported as consumed; keys from other devices are
			// not.
			InputDevice id = event.getDevice();
			if (id == null)
				return false;
			if (id.isVirtual())
				return true;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && id.isExternal())
				return true;
		}

		return false;
	}

	/**
	 * Per-device state: separate buffers for scanner key-down, key-up and keyboard characters, the
	 * times of the last key, last accepted barcode and last printable character, and the last
	 * delivered barcode.
	 */
	class InputController
	{
		String scanned_down_chars = "";
		String scanned_up_chars = "";
		String keyboard_chars = "";
		Integer id;
		long last_scan_time = 0;
		long last_barcode_time = 0;
		long last_input_time = 0;

		String lastBarcode = "";

		InputController(int id)
		{
			this.id = id;
		}

		/**
		 * Key-down returns at once, so the rest runs on key-up events and characters collect in
		 * scanned_up_chars.
		 */
		public boolean onScanned(KeyEvent event)
		{
			if (event.getAction() == KeyEvent.ACTION_DOWN)
				return true;

			long interval;
			long now = new Date().getTime();

			interval = now - last_scan_time;
			// More than 3 s since the previous key with characters buffered is treated as an
			// abandoned scan, so those characters are dropped before this key is used.
			if (interval > 3000 && (!scanned_down_chars.isEmpty() || !scanned_up_chars.isEmpty()))
			{
				Logger.app_log("timeout down:%s,up:%s,%d, drop it", scanned_down_chars, scanned_up_chars, interval);
				scanned_down_chars = "";
				scanned_up_chars = "";
			}
			last_scan_time = now;

			int keyCode = event.getKeyCode();
			char digit = event.getDisplayLabel();

			// A key whose display label is 0, CR or LF, or an Enter or D-pad center key, ends the
			// barcode; every other key appends its label.
			if (digit == 0 || digit == 13 || digit == 10 || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
				|| keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
			{
				// An empty result is consumed and ignored, leaving the buffers as they are.
				String barcode = BarcodeCheck.fixProductBarcodeWithPrefix(event.getAction() == KeyEvent.ACTION_DOWN ? scanned_down_chars : scanned_up_chars, "6012345789");
				if (barcode.isEmpty())
					return true;

				// Any barcode ending within dup_mills of the last accepted one is dropped with its
				// buffers, matching or not; equality only changes the log. With 300 ms, a barcode
				// accepted at t=1000 drops one ending at t=1200, and since last_barcode_time isn't
				// updated here, drops don't extend the window.
				interval = now - last_barcode_time;
				if (interval < dup_mills)
				{
					if (lastBarcode.equals(barcode))
						Logger.app_log("duplicate, ignore it! %s, %s,%s", lastBarcode, scanned_down_chars, scanned_up_chars);
					scanned_down_chars = "";
					scanned_up_chars = "";
					return true;
				}

				// Accepted: the duplicate window now starts here.
				last_barcode_time = new Date().getTime();
				if (!barcode.isEmpty())
				{
					// The waiter callback delivers an incomplete barcode 300 ms later and only
					// then clears the buffers, so keys buffered in the meantime are cleared with
					// them.
					if (!isBarcodeComplete(barcode))
					{
						Logger.app_log("not complete, delay runTask %s", barcode);
						new Waiter<>().startWait(300, new Waiter.IWaitListener()
						{
							@Override
							public void onResult(Object o)
							{
								if (!Api.isNullOrEmpty(barcode))
								{
									Logger.app_log("delay scanned %s,%s", scanned_down_chars, scanned_up_chars);
									last_barcode_time = new Date().getTime();
									lastBarcode = barcode;

									onBarcodeScanned(null, barcode);
									scanned_down_chars = "";
									scanned_up_chars = "";
								}
							}
						});
					}
					else
					{
						// Deliver first, then record lastBarcode and clear both buffers for the
						// next scan.
						onBarcodeScanned(null, barcode);

						lastBarcode = barcode;
						Logger.app_log("scanned %s, down:%s,up:%s", barcode, scanned_down_chars, scanned_up_chars);
						scanned_down_chars = "";
						scanned_up_chars = "";
					}
				}
			}
			else if (event.getAction() == KeyEvent.ACTION_UP)
				scanned_up_chars += digit;
			else
			{
				scanned_down_chars += digit;
			}

			return true;
		}

		/**
		 * As in onScanned, only key-up events get past this check.
		 */
		public boolean onInput(KeyEvent event)
		{
			if (event.getAction() == KeyEvent.ACTION_DOWN)
				return true;

			Date now = new Date();

			// A non-empty buffer idle for over 15 s is discarded; only printable characters
			// refresh the time, so Enter, Tab or deletions don't count.
			if (!keyboard_chars.isEmpty() && (now.getTime() - last_input_time) > 15000)
			{
				Logger.app_log("input timeout(15s), %s", keyboard_chars);
				keyboard_chars = "";
			}

			int keyCode = event.getKeyCode();
			int meta = event.getMetaState();
			// Any meta state other than exactly num-lock-only counts as num lock off, e.g. num
			// lock together with shift.
			boolean isNumLockOff = meta != 0x200000;

			if (keyCode == KeyEvent.KEYCODE_NUM_LOCK)
				onKeyboardCommand(isNumLockOff ? KEYBOARD_CMD_TYPE.NUM_LOCK_OFF : KEYBOARD_CMD_TYPE.NUM_LOCK_ON, "", meta);
			else if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)
			{
				// Enter on an empty buffer is a plain command: with double click enabled, a 250 ms
				// waiter turns a second press into DOUBLE_ENTER and a lone press into ENTER;
				// otherwise ENTER is sent at once.
				if (keyboard_chars.isEmpty())
				{
					if (isDoubleClickEnable())
					{
						if (db_enter_waiter == null)
						{
							db_enter_waiter = new Waiter<>();
							db_enter_waiter.startWait(250, new Waiter.IWaitListener()
							{
								@Override
								public void onResult(Object o)
								{
									synchronized (InputController.this)
									{
										db_enter_waiter = null;
										if (o != null)
										{
											Logger.app_log("scanned:%s", keyboard_chars);
											onKeyboardCommand(KEYBOARD_CMD_TYPE.DOUBLE_ENTER, "", meta);
										}
										else
										{
											Logger.app_log("scanned:%s", keyboard_chars);
											onKeyboardCommand(KEYBOARD_CMD_TYPE.ENTER, "", meta);
										}
									}
								}
							});
						}
						else
						{
							synchronized (InputController.this)
							{
								db_enter_waiter.setResult(true);
							}
						}
					}
					else
					{
						Logger.app_log("scanned:%s", keyboard_chars);
						onKeyboardCommand(KEYBOARD_CMD_TYPE.ENTER, keyboard_chars, meta);
					}

					return true;
				}

				// Eight or more buffered characters that Api.isExpression rejects are sent as a
				// barcode; e.g. "12345678" becomes a barcode, while a three-character "123" goes
				// out as CHARS_CMD.
				if (keyboard_chars.length() >= 8 && !Api.isExpression(keyboard_chars))
				{
					String barcode = BarcodeCheck.fixProductBarcodeWithPrefix(keyboard_chars, "6012345789");
					// Only the first four characters and the length are logged.
					Logger.app_log("scanned:%s... (%d)", barcode.substring(0, barcode.length() > 4 ? 4 : barcode.length()), barcode.length());
					onBarcodeScanned(null, barcode);
				}
				else
				{
					Logger.app_log("scanned:%s", keyboard_chars);
					onKeyboardCommand(keyboard_chars.isEmpty() ? KEYBOARD_CMD_TYPE.ENTER : KEYBOARD_CMD_TYPE.CHARS_CMD, keyboard_chars, event.getMetaState());
				}

				// The buffer is cleared after either outcome.
				keyboard_chars = "";
			}
			else
			{
				if (keyCode == KeyEvent.KEYCODE_ESCAPE)
				{
					Logger.app_log("escape");
					onKeyboardCommand(KEYBOARD_CMD_TYPE.ESCAPE, "", event.getMetaState());
				}
				else if (keyCode == KeyEvent.KEYCODE_TAB)
					onKeyboardCommand(KEYBOARD_CMD_TYPE.TAB, "", event.getMetaState());
				else if (keyCode == KeyEvent.KEYCODE_BACK)
				{
					// BACK and DEL first erase the last buffered character; only on an empty
					// buffer do they send DELETE.
					if (!keyboard_chars.isEmpty())
						keyboard_chars = keyboard_chars.substring(0, keyboard_chars.length() - 1);
					else
					{
						Logger.app_log("back");
						onKeyboardCommand(KEYBOARD_CMD_TYPE.DELETE, "", event.getMetaState());
					}
				}
				else if (keyCode == KeyEvent.KEYCODE_DEL)
				{
					if (!keyboard_chars.isEmpty())
						keyboard_chars = keyboard_chars.substring(0, keyboard_chars.length() - 1);
					else
					{
						Logger.app_log("delete");
						onKeyboardCommand(KEYBOARD_CMD_TYPE.DELETE, "", event.getMetaState());
					}
				}
				else
				{
					// Printable labels are sent at once as CHAR when num lock is off, or buffered
					// when it is on; only these refresh the idle timer.
					char digit = event.getDisplayLabel();

					if (digit != 0 && digit != 13 && digit != 10)
					{
						last_input_time = now.getTime();
						if (isNumLockOff)
							onKeyboardCommand(KEYBOARD_CMD_TYPE.CHAR, digit + "", meta);
						else
							keyboard_chars += digit;
					}
				}
			}

			return true;
		}

	}
}
