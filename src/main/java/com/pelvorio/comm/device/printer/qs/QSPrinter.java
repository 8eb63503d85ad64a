package com.pelvorio.comm.device.printer.qs;

import java.util.UUID;

/**
 * Qsprinter Bluetooth printer model. It is reached over the Serial Port Profile.
 */
public class QSPrinter {
	public static UUID getUUID(String printer_address) {
		return UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	}
}
