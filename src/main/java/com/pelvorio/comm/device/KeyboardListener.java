/*
 * Collects characters from key-down events of input the subclass accepts as keyboard input and
 * reports commands by number: 0 with the buffered text on newline, 1 for delete on an empty
 * buffer, 2 for the numpad dot. Key-up events from such input are consumed without effect, and
 * other input is not consumed.
 */
package com.pelvorio.comm.device;

import android.view.KeyEvent;

public abstract class KeyboardListener
{
	String chars = "";

	protected abstract boolean isKeyboardInput(KeyEvent event);
	protected abstract void onKeyboardCommand(int type, String s);

	public boolean doEvent(KeyEvent event)
	{
		if (event.getAction() != KeyEvent.ACTION_DOWN && event.getAction() != KeyEvent.ACTION_UP)
			return false;

		if (!isKeyboardInput(event))
			return false;
		else if (event.getAction() == KeyEvent.ACTION_DOWN)
		{
			int keyCode = event.getKeyCode();
			char c = (char) event.getUnicodeChar();
			if (c == '\n')
			{
				onKeyboardCommand(0, chars);
				chars = "";
			}
			else if (c != 0)
				chars += c;
			else if (keyCode == KeyEvent.KEYCODE_DEL)
			{
				if (!chars.isEmpty())
					chars = chars.substring(0, chars.length() - 1);
				else
					onKeyboardCommand(1, "");
			}
			else if (keyCode == KeyEvent.KEYCODE_NUMPAD_DOT)
				onKeyboardCommand(2, "");
		}

		return true;
	}
}
