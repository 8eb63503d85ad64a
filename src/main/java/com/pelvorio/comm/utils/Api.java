package com.pelvorio.comm.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.usb.UsbDevice;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pelvorio.comm.app.AsyncImageLoader;
import com.pelvorio.comm.app.Root;
import com.pelvorio.comm.device.usb.UsbHelper;
import com.pelvorio.comm.ui.activity.BaseActivity;
import com.pelvorio.comm.ui.webview.RichWebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Shared helpers: null and number handling, URLs, bytes and files, device and system facts,
 * views and bitmaps, plus the nested datetime and JsonField helpers.
 */
public class Api {

	// ---- null and conversion ----

	/** null or JSONObject.NULL. */
	public static boolean isNull(Object v) {
		return v == null || v == JSONObject.NULL;
	}

	/** null, JSONObject.NULL, or an empty text, JSON object/array, collection or map. */
	public static boolean isNullOrEmpty(Object v) {
		if (isNull(v))
			return true;
		if (v instanceof CharSequence)
			return ((CharSequence) v).length() == 0;
		if (v instanceof JSONObject)
			return ((JSONObject) v).length() == 0;
		if (v instanceof JSONArray)
			return ((JSONArray) v).length() == 0;
		if (v instanceof Collection)
			return ((Collection<?>) v).isEmpty();
		if (v instanceof Map)
			return ((Map<?, ?>) v).isEmpty();
		return false;
	}

	/** Booleans as they are, numbers when not 0, texts "true" or a non-zero number. */
	public static boolean isTrue(Object v) {
		if (isNull(v))
			return false;
		if (v instanceof Boolean)
			return (Boolean) v;
		if (v instanceof Number)
			return ((Number) v).doubleValue() != 0;
		String s = v.toString().trim();
		if (s.equalsIgnoreCase("true"))
			return true;
		Double d = getNumber(s);
		return d != null && d != 0;
	}

	@SuppressWarnings("unchecked")
	public static <T> T ifNull(Object v, T def) {
		return isNull(v) ? def : (T) v;
	}

	/** A JSON number of any kind as a Double (a whole number comes as an Integer). */
	public static Double ifNull(Object v, Double def) {
		return isNull(v) ? def : v instanceof Number ? Double.valueOf(((Number) v).doubleValue()) : (Double) v;
	}

	public static <T> T ifNull(Object v, T whenNull, T whenNotNull) {
		return isNull(v) ? whenNull : whenNotNull;
	}

	public static <T> T ifNullOrEmpty(T v, T def) {
		return isNullOrEmpty(v) ? def : v;
	}

	public static <T> T ifNullOrEmpty(Object v, T whenEmpty, T whenNotEmpty) {
		return isNullOrEmpty(v) ? whenEmpty : whenNotEmpty;
	}

	public static Double ifNumber(double v, Double def) {
		return Double.isNaN(v) ? def : v;
	}

	public static Double getNumber(Object v) {
		return getNumber(v, null);
	}

	/** A number, or a text holding one; def otherwise. */
	public static Double getNumber(Object v, Double def) {
		if (v instanceof Number)
			return ((Number) v).doubleValue();
		if (isNullOrEmpty(v))
			return def;
		try {
			return Double.parseDouble(v.toString().trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static Integer getInt(Object v) {
		return getInt(v, null);
	}

	public static Integer getInt(Object v, Integer def) {
		if (v instanceof Number)
			return ((Number) v).intValue();
		Double d = getNumber(v);
		return d == null ? def : Integer.valueOf(d.intValue());
	}

	public static boolean isNumber(String s) {
		return s != null && s.trim().matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)");
	}

	public static boolean isInteger(String s) {
		return s != null && s.trim().matches("[-+]?\\d+");
	}

	public static boolean isFloatEquals(double a, double b) {
		return Math.abs(a - b) < 0.000001;
	}

	/** Numbers joined by + - * / (brackets allowed), with at least one operator; may start with one. */
	public static boolean isExpression(String s) {
		if (s == null)
			return false;
		String num = "\\(*\\d+(\\.\\d+)?\\)*";
		String exp = s.replace(" ", "");
		return exp.matches("[-+*/]?" + num + "([-+*/]" + num + ")*") && exp.matches(".*[-+*/].*");
	}

	/** An 11-digit mainland mobile number. */
	public static boolean checkPhone(String phone) {
		return phone != null && phone.matches("1[3-9]\\d{9}");
	}

	public static String trimFloat(double v) {
		return trimFloat(v, 2);
	}

	/** At most digits decimals, without trailing zeros: 2.50 gives "2.5", 3.0 gives "3". */
	public static String trimFloat(double v, int digits) {
		if (Double.isNaN(v) || Double.isInfinite(v))
			return "";
		return BigDecimal.valueOf(v).setScale(digits, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
	}

	public static String trimFloat(Object v) {
		return trimFloat(v, 2);
	}

	/** A number (or numeric text) trimmed as above; other text as it is; null gives "". */
	public static String trimFloat(Object v, int digits) {
		if (isNull(v))
			return "";
		Double d = getNumber(v);
		return d == null ? v.toString() : trimFloat(d.doubleValue(), digits);
	}

	public static String trimDouble(Double v, int digits) {
		return v == null ? "" : trimFloat(v.doubleValue(), digits);
	}

	public static String trim(Object v, int digits, String def) {
		Double d = getNumber(v);
		return d == null ? def : trimFloat(d.doubleValue(), digits);
	}

	/** Replaces the first occurrence of the literal text (not a pattern). */
	public static String replaceFirst(String s, String literal, String rep) {
		int i = s.indexOf(literal);
		return i < 0 ? s : s.substring(0, i) + rep + s.substring(i + literal.length());
	}

	public static String join(Object[] items, String sep) {
		return join(items, sep, -1);
	}

	/** The first n items (all when n is -1) joined with sep. */
	public static String join(Object[] items, String sep, int n) {
		int len = n < 0 || n > items.length ? items.length : n;
		String[] strs = new String[len];
		for (int i = 0; i < len; i++)
			strs[i] = String.valueOf(items[i]);
		return StringJoiner.join(sep, strs);
	}

	public static String join(Collection<?> items, String sep) {
		return join(items.toArray(), sep, -1);
	}

	public static String joinPath(String dir, String name) {
		return new File(dir, name).getPath();
	}

	/** Escapes backslashes, the quote character and control characters for a JS string literal. */
	public static String formatJsonString(String s, String quote) {
		if (s == null)
			return "";
		return s.replace("\\", "\\\\").replace(quote, "\\" + quote).replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
	}

	/** "a.b.c.d" to the int NetworkConfigUtil.intToIp reads (lowest byte first); 0 if invalid. */
	public static int str2Ip(String s) {
		if (s == null || !s.trim().matches("\\d{1,3}(\\.\\d{1,3}){3}"))
			return 0;
		String[] parts = s.trim().split("\\.");
		int ip = 0;
		for (int i = 0; i < 4; i++) {
			int b = Integer.parseInt(parts[i]);
			if (b > 255)
				return 0;
			ip |= b << (8 * i);
		}
		return ip;
	}

	/** Every item of a is in b. */
	public static boolean A_in_B(String[] a, String[] b) {
		return Arrays.asList(b).containsAll(Arrays.asList(a));
	}

	public static <T> List<T> array2list(T[] a) {
		return new ArrayList<>(Arrays.asList(a));
	}

	/** Column 0 to column 1, in row order. */
	public static Map<String, String> array2map(String[][] rows) {
		Map<String, String> map = new LinkedHashMap<>();
		for (String[] row : rows)
			map.put(row[0], row[1]);
		return map;
	}

	/** Cartesian product: every item of acc joined by "," with every item of next; acc null starts it. */
	public static List<String> getMatrix(List<String> acc, List<String> next) {
		if (acc == null)
			return new ArrayList<>(next);
		List<String> result = new ArrayList<>();
		for (String a : acc)
			for (String b : next)
				result.add(a + "," + b);
		return result;
	}

	public static String getExtName(String file, String def) {
		int i = file.lastIndexOf('.');
		return i < 0 || i == file.length() - 1 ? def : file.substring(i + 1);
	}

	// ---- URLs ----

	public static String buildURL(String base, Object... kv) {
		StringBuilder sb = new StringBuilder(base);
		for (int i = 0; i + 1 < kv.length; i += 2) {
			sb.append(sb.indexOf("?") < 0 ? '?' : '&').append(toURLEncoded(String.valueOf(kv[i])))
					.append('=').append(isNull(kv[i + 1]) ? "" : toURLEncoded(kv[i + 1].toString()));
		}
		return sb.toString();
	}

	/** The same, aimed at scheme ("popup", "goto" ...). */
	public static String buildURL(String base, Object[] kv, String scheme) {
		return scheme + "://" + buildURL(base, kv);
	}

	/** The decoded value of name in the url's query, or null. */
	public static String getQueryItem(String url, String name) {
		if (url == null || url.indexOf('?') < 0)
			return null;
		String query = url.substring(url.indexOf('?') + 1);
		if (query.indexOf('#') >= 0)
			query = query.substring(0, query.indexOf('#'));
		for (String p : query.split("&")) {
			String[] kv = p.split("=", 2);
			if (toURLDecoded(kv[0]).equals(name))
				return kv.length > 1 ? toURLDecoded(kv[1]) : "";
		}
		return null;
	}

	public static String getDomainByUrl(String url) {
		return url == null ? null : Uri.parse(url).getHost();
	}

	public static String toURLEncoded(String s) {
		return s == null ? "" : URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	public static String toURLDecoded(String s) {
		return s == null ? "" : URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	// ---- bytes and I/O ----

	public static byte[] truncate(byte[] data, int len) {
		return Arrays.copyOf(data, len);
	}

	/** a followed by the first bLen bytes of b. */
	public static byte[] join_bytes(byte[] a, byte[] b, int bLen) {
		byte[] r = Arrays.copyOf(a, a.length + bLen);
		System.arraycopy(b, 0, r, a.length, bLen);
		return r;
	}

	public static byte[] sub_bytes(byte[] data, int ofs, int len) {
		return Arrays.copyOfRange(data, ofs, ofs + len);
	}

	public static void fill_bytes(byte[] dst, int dOfs, byte[] src, int sOfs, int len) {
		System.arraycopy(src, sOfs, dst, dOfs, len);
	}

	/** Bytes from index from up to (not including) to. */
	public static byte[] bytesClone(byte[] data, int from, int to) {
		return Arrays.copyOfRange(data, from, to);
	}

	/** Two bytes as an unsigned 16-bit value. */
	public static int bytes2short(byte[] b, boolean bigEndian) {
		return bigEndian ? ((b[0] & 0xff) << 8) | (b[1] & 0xff) : ((b[1] & 0xff) << 8) | (b[0] & 0xff);
	}

	public static String bytes2Hex(byte[] data, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++)
			sb.append(String.format("%02X", data[i]));
		return sb.toString();
	}

	/** Hex text (spaces allowed) to bytes. */
	public static byte[] hex2Bytes(String hex) {
		String s = hex.replaceAll("\\s", "");
		byte[] r = new byte[s.length() / 2];
		for (int i = 0; i < r.length; i++)
			r[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
		return r;
	}

	/** CRC-16/Modbus of the first len bytes. */
	public static int getCRC16(byte[] data, int len) {
		int crc = 0xffff;
		for (int i = 0; i < len; i++) {
			crc ^= data[i] & 0xff;
			for (int j = 0; j < 8; j++)
				crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xa001 : crc >> 1;
		}
		return crc;
	}

	/** Lowercase hex SHA-256. */
	public static String getSHA256(byte[] data) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			return toHex(md.digest(data));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Lowercase hex SHA-256 of the file, or null when it cannot be read. */
	public static String getFileSHA256(String path) {
		try (InputStream in = new FileInputStream(path)) {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				md.update(buf, 0, n);
			return toHex(md.digest());
		} catch (IOException | NoSuchAlgorithmException e) {
			return null;
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(String.format("%02x", b));
		return sb.toString();
	}

	/** XOR of data with the repeating key. */
	public static byte[] mix(byte[] data, byte[] key) {
		byte[] r = new byte[data.length];
		for (int i = 0; i < data.length; i++)
			r[i] = (byte) (data[i] ^ key[i % key.length]);
		return r;
	}

	/** The whole file, or null when missing or unreadable. */
	public static byte[] readFile(File file) {
		if (!file.isFile())
			return null;
		try (InputStream in = new FileInputStream(file)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Writes the stream to path and closes it; mtime is in seconds. Returns null (and removes the
	 * file) when the stream is null, writing fails or a positive size does not match.
	 */
	public static File dumpToFile(InputStream in, String path, long size, long mtime) {
		if (in == null)
			return null;
		File file = new File(path);
		long total = 0;
		try (InputStream is = in; OutputStream out = new FileOutputStream(file)) {
			byte[] buf = new byte[8192];
			int n;
			while ((n = is.read(buf)) > 0) {
				out.write(buf, 0, n);
				total += n;
			}
		} catch (IOException e) {
			e.printStackTrace();
			file.delete();
			return null;
		}
		if (size > 0 && total != size) {
			file.delete();
			return null;
		}
		file.setLastModified(mtime * 1000L);
		return file;
	}

	/**
	 * Reads until buf is full or timeoutMs passes. Returns the bytes read (0 on timeout), or -1
	 * when a read reports the end before any byte. A stream that has ended but reports nothing
	 * available only gives 0 at the timeout: available() cannot tell the end apart.
	 */
	public static int readInputStreamWithTimeout(InputStream is, byte[] buf, int timeoutMs) throws IOException, InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		int ofs = 0;
		while (ofs < buf.length && System.currentTimeMillis() < end) {
			int avail = is.available();
			if (avail <= 0) {
				Thread.sleep(10);
				continue;
			}
			int n = is.read(buf, ofs, Math.min(avail, buf.length - ofs));
			if (n < 0)
				return ofs == 0 ? -1 : ofs;
			ofs += n;
		}
		return ofs;
	}

	/** Waits, checking every pollMs, until the stream has data: returns how much, or 0 after timeoutMs. */
	public static int select_input_stream(InputStream is, int timeoutMs, int pollMs) throws IOException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			int avail = is.available();
			if (avail > 0)
				return avail;
			if (System.currentTimeMillis() >= end)
				return 0;
			try {
				Thread.sleep(pollMs);
			} catch (InterruptedException e) {
				return -1;
			}
		}
	}

	// ---- system and device ----

	public static boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	public static int getAPIVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static int getAppVersionCode(Context ctx) {
		PackageInfo pi = getPackageInfo(ctx);
		return pi == null ? 0 : pi.versionCode;
	}

	public static String getAppVersionName(Context ctx) {
		PackageInfo pi = getPackageInfo(ctx);
		return pi == null ? "" : pi.versionName;
	}

	private static PackageInfo getPackageInfo(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static String getRealPackageName(Context ctx) {
		return ctx.getApplicationInfo().packageName;
	}

	/** The application's manifest meta-data value for key, or def. */
	public static String getMetaData(Context ctx, String key, String def) {
		try {
			Bundle md = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA).metaData;
			if (md != null && md.get(key) != null)
				return md.get(key).toString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return def;
	}

	/** ANDROID_ID, or else an id generated once and kept in the app's preferences. */
	public static String getDeviceIdentify(Context ctx) {
		String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (!isNullOrEmpty(id))
			return id;
		SharedPreferences sp = ctx.getSharedPreferences("device_identify", Context.MODE_PRIVATE);
		id = sp.getString("id", null);
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString("id", id).apply();
		}
		return id;
	}

	public static String getBluetoothAddress() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		try {
			return adapter == null ? "" : adapter.getAddress();
		} catch (SecurityException e) {
			return "";
		}
	}

	/**
	 * The first IPv4 address of an interface that is up (not loopback), or null. isLan is set to
	 * whether that address is a private (LAN) one; ifName to the interface's name.
	 */
	public static String getLocalIpAddress(Param<Boolean> isLan, Param<String> ifName) {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp() || ni.isLoopback())
					continue;
				for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
					if (!(addr instanceof Inet4Address) || addr.isLoopbackAddress())
						continue;
					if (isLan != null)
						isLan.set(addr.isSiteLocalAddress());
					if (ifName != null)
						ifName.set(ni.getName());
					return addr.getHostAddress();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/** Whether a TCP connection to host:port opens within ms. */
	public static boolean connectTest(String host, int port, int ms) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(host, port), ms);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Runs cmd and returns its exit code (-1 on failure). */
	public static int shell(String cmd) {
		return Root.shell(cmd, null, null);
	}

	/** Runs cmd through sh; true when it exits with 0 within timeoutSec. */
	public static boolean shell(String cmd, int timeoutSec) {
		Process p = null;
		try {
			p = new ProcessBuilder("sh", "-c", cmd).redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
			if (!p.waitFor(timeoutSec, TimeUnit.SECONDS)) {
				p.destroy();
				return false;
			}
			return p.exitValue() == 0;
		} catch (IOException | InterruptedException e) {
			return false;
		} finally {
			if (p != null)
				p.destroy();
		}
	}

	/** Turns the screen on for a moment when it is off; true if it was woken. */
	@SuppressWarnings("deprecation")
	public static boolean wakeUp(Context ctx) {
		PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
		if (pm == null || pm.isInteractive())
			return false;
		pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "app:wakeup").acquire(3000);
		return true;
	}

	@SuppressWarnings("deprecation")
	public static boolean vibrate(Context ctx, int ms) {
		Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
		if (v == null || !v.hasVibrator())
			return false;
		v.vibrate(ms);
		return true;
	}

	public static int getVolume(Context ctx) {
		return getVolume(ctx, AudioManager.STREAM_MUSIC);
	}

	public static int getVolume(Context ctx, int stream) {
		return ((AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(stream);
	}

	public static int getMaxVolume(Context ctx) {
		return ((AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	/** Whether every permission is granted. */
	public static boolean checkSelfPermissions(Context ctx, String[] permissions) {
		for (String p : permissions)
			if (ContextCompat.checkSelfPermission(ctx, p) != PackageManager.PERMISSION_GRANTED)
				return false;
		return true;
	}

	public static boolean isLocationPermissionGranted(Context ctx) {
		return checkSelfPermissions(ctx, new String[]{"android.permission.ACCESS_FINE_LOCATION"})
				|| checkSelfPermissions(ctx, new String[]{"android.permission.ACCESS_COARSE_LOCATION"});
	}

	public static boolean isLocationServiceOn(Context ctx) {
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
	}

	/** The public Downloads folder, or null without mounted external storage. */
	public static String getSDDownloadsPath() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return null;
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/** The FileProvider authority the manifest declares. */
	public static String getAuthFileProvider(Context ctx) {
		return ctx.getPackageName() + ".fileprovider";
	}

	/** The product name, or vendor:product ids when the device gives none. */
	public static String getUsbDeviceName(UsbDevice device) {
		String name = device.getProductName();
		return isNullOrEmpty(name) ? String.format("%04x:%04x", device.getVendorId(), device.getProductId()) : name;
	}

	public static String getUsbDeviceAddress(UsbDevice device) {
		return device.getDeviceName();
	}

	public static String getUsbDeviceInfo(UsbDevice device) {
		return UsbHelper.getUsbDeviceInfo(device);
	}

	/** Builds the notification with the given title, text and intent, keeping icon, defaults and flags. */
	@SuppressWarnings("deprecation")
	public static Notification setLatestEventInfo(Notification n, Context ctx, CharSequence title, CharSequence text, PendingIntent intent) {
		Notification r = new Notification.Builder(ctx).setSmallIcon(n.icon).setContentTitle(title).setContentText(text)
				.setContentIntent(intent).setDefaults(n.defaults).build();
		r.flags |= n.flags;
		return r;
	}

	// ---- UI and bitmaps ----

	/** An Activity that is neither finishing nor destroyed; any other context is not. */
	public static boolean isActivityAlive(Context ctx) {
		if (!(ctx instanceof Activity))
			return false;
		Activity a = (Activity) ctx;
		return !a.isFinishing() && !a.isDestroyed();
	}

	public static void saftyDismiss(Dialog dialog) {
		if (dialog == null || !dialog.isShowing())
			return;
		try {
			dialog.dismiss();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("deprecation")
	public static void fullScreen(Activity activity) {
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	/** On a landscape screen (a TV), turns the view a quarter so a portrait layout fills it upright. */
	public static void rotationForTV(View view, Activity activity) {
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		if (view == null || dm.widthPixels <= dm.heightPixels)
			return;
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (lp != null) {
			lp.width = dm.heightPixels;
			lp.height = dm.widthPixels;
			view.setLayoutParams(lp);
		}
		view.setRotation(90);
		view.setTranslationX((dm.widthPixels - dm.heightPixels) / 2f);
		view.setTranslationY((dm.heightPixels - dm.widthPixels) / 2f);
	}

	public static WebSettings.ZoomDensity getDensity(Context ctx) {
		return RichWebView.getDensity(ctx);
	}

	public static int dp2px(Context ctx, int dp) {
		return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static <T> T findViewByClass(Class<T> c, View root) {
		return root instanceof ViewGroup ? BaseActivity.findViewByClass(c, (ViewGroup) root) : null;
	}

	private static AsyncImageLoader sharedImageLoader;

	/**
	 * Shows defRes (when not 0), then the image url names: a resource id, a Bitmap, or a path
	 * loaded in the background through loader (a shared one when null). Call on the main thread.
	 */
	public static void fillImageView(ImageView view, Object url, int defRes, AsyncImageLoader loader) {
		if (defRes != 0)
			view.setImageResource(defRes);
		if (url instanceof Integer)
			view.setImageResource((Integer) url);
		else if (url instanceof Bitmap)
			view.setImageBitmap((Bitmap) url);
		else if (!isNullOrEmpty(url)) {
			if (loader == null) {
				if (sharedImageLoader == null)
					sharedImageLoader = new AsyncImageLoader();
				loader = sharedImageLoader;
			}
			loader.loadImageToView(view, url.toString());
		}
	}

	public static Bitmap loadBitmap(File file) {
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	/** Scaled so that the longer side is maxSide. */
	public static Bitmap adjustBitmap(Bitmap bmp, int maxSide) {
		float scale = (float) maxSide / Math.max(bmp.getWidth(), bmp.getHeight());
		return Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(bmp.getWidth() * scale)), Math.max(1, Math.round(bmp.getHeight() * scale)), true);
	}

	public static Bitmap adjustPhotoRotation(Bitmap bmp, int degrees) {
		Matrix m = new Matrix();
		m.setRotate(degrees);
		return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
	}

	public static Bitmap resizeImage(Bitmap bmp, int w, int h) {
		return Bitmap.createScaledBitmap(bmp, w, h, true);
	}

	/** PNG as it is; JPEG with the quality lowered in steps until it fits in maxBytes. */
	public static ByteArrayOutputStream createUploadData(Bitmap bmp, boolean png, long maxBytes) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (png) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			return out;
		}
		int quality = 90;
		bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
		while (out.size() > maxBytes && quality > 10) {
			quality -= 10;
			out.reset();
			bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
		}
		return out;
	}

	public static boolean dumpToPNG(Bitmap bmp, String dir, String name) {
		try (OutputStream out = new FileOutputStream(new File(dir, name))) {
			return bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/** A copy with text (size px, black) centred in the band x..x+w, its top at y; shrunk to fit w. */
	public static Bitmap textOut(Bitmap bmp, String text, int size, int x, int y, int w) {
		Bitmap r = bmp.copy(Bitmap.Config.ARGB_8888, true);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextSize(size);
		paint.setTextAlign(Paint.Align.CENTER);
		float tw = paint.measureText(text);
		if (tw > w)
			paint.setTextSize(size * w / tw);
		new Canvas(r).drawText(text, x + w / 2f, y - paint.getFontMetrics().ascent, paint);
		return r;
	}

	public static Bitmap createZxingqrCode(String text, int w, int h) {
		return createZxingqrCode(text, w, h, Color.WHITE, Color.BLACK);
	}

	/** A QR code of text on bg in fg, at least w by h; null for empty text or when encoding fails. */
	public static Bitmap createZxingqrCode(String text, int w, int h, int bg, int fg) {
		if (isNullOrEmpty(text))
			return null;
		Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(EncodeHintType.MARGIN, 1);
		try {
			BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, w, h, hints);
			int mw = m.getWidth(), mh = m.getHeight();
			int[] pixels = new int[mw * mh];
			for (int j = 0; j < mh; j++)
				for (int i = 0; i < mw; i++)
					pixels[j * mw + i] = m.get(i, j) ? fg : bg;
			return Bitmap.createBitmap(pixels, mw, mh, Bitmap.Config.ARGB_8888);
		} catch (WriterException e) {
			e.printStackTrace();
			return null;
		}
	}

	// ---- nested helpers ----

	/** Dates as text; the default format is "yyyy-MM-dd HH:mm:ss". */
	public static class datetime {
		private static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss";

		public static String formatDatetime(Date date) {
			return formatDatetime(date, null);
		}

		public static String formatDatetime(Date date, String fmt) {
			return date == null ? "" : new SimpleDateFormat(fmt == null ? DEFAULT_FORMAT : fmt, Locale.getDefault()).format(date);
		}

		/** Date text re-formatted with fmt; text that is no date comes back as it is. */
		public static String formatDatetime(String text, String fmt) {
			Date d = parseDatetime(text);
			return d == null ? text : formatDatetime(d, fmt);
		}

		public static String formatDatetimeString(String text, String fmt) {
			return formatDatetime(text, fmt);
		}

		public static String formatDate(Date date) {
			return formatDatetime(date, "yyyy-MM-dd");
		}

		public static Date parseDatetime(String text) {
			return parseDatetime(text, null);
		}

		/** Parses with fmt, or (fmt null) as a date and time, a date and minutes, or a date; null if none fits. */
		public static Date parseDatetime(String text, String fmt) {
			if (text == null)
				return null;
			String[] fmts = fmt != null ? new String[]{fmt} : new String[]{DEFAULT_FORMAT, "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
			for (String f : fmts) {
				try {
					return new SimpleDateFormat(f, Locale.getDefault()).parse(text.trim());
				} catch (ParseException e) {
					// try the next format
				}
			}
			return null;
		}

		public static Date dateFromString(String text) {
			return parseDatetime(text, null);
		}

		/** A Date as it is, otherwise its text parsed. */
		public static Date dateFromString(Object v, String fmt) {
			if (v instanceof Date)
				return (Date) v;
			return isNull(v) ? null : parseDatetime(v.toString(), fmt);
		}

		private static Date add(Date date, int field, int n) {
			Calendar c = Calendar.getInstance();
			c.setTime(date == null ? new Date() : date);
			c.add(field, n);
			return c.getTime();
		}

		/** n days after date (now when null). */
		public static Date nextDays(Date date, int n) {
			return add(date, Calendar.DAY_OF_MONTH, n);
		}

		public static Date nextMonths(Date date, int n) {
			return add(date, Calendar.MONTH, n);
		}

		public static Date zeroTimeOfDay(Date date) {
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			return c.getTime();
		}

		public static Date firstDayOfMonth(Date date) {
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			c.set(Calendar.DAY_OF_MONTH, 1);
			return c.getTime();
		}

		public static Date lastDayOfMonth(Date date) {
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
			return c.getTime();
		}

		/** The Monday (mondayFirst) or Sunday that starts date's week, same time of day. */
		public static Date firstDayOfWeek(Date date, boolean mondayFirst) {
			Calendar c = Calendar.getInstance();
			c.setFirstDayOfWeek(mondayFirst ? Calendar.MONDAY : Calendar.SUNDAY);
			c.setTime(date);
			c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
			return c.getTime();
		}

		public static int getCalendarField(Date date, int field) {
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			return c.get(field);
		}
	}

	/**
	 * JSON object text addressed by dotted paths ("share_info.share_title"). Values handed out are
	 * the live ones inside, so changing a returned object or array changes toString().
	 */
	public static class JsonField {
		private JSONObject root;

		/** Empty or unreadable text starts an empty object. */
		public JsonField(String json) {
			try {
				root = isNullOrEmpty(json) ? new JSONObject() : new JSONObject(json);
			} catch (JSONException e) {
				root = new JSONObject();
			}
		}

		/** The object holding the last key of path; created on the way when create is true. */
		private JSONObject parentOf(String path, boolean create) {
			String[] keys = path.split("\\.");
			JSONObject o = root;
			for (int i = 0; i < keys.length - 1; i++) {
				JSONObject next = o.optJSONObject(keys[i]);
				if (next == null) {
					if (!create)
						return null;
					next = new JSONObject();
					try {
						o.put(keys[i], next);
					} catch (JSONException e) {
						return null;
					}
				}
				o = next;
			}
			return o;
		}

		private static String lastKey(String path) {
			return path.substring(path.lastIndexOf('.') + 1);
		}

		@SuppressWarnings("unchecked")
		public <T> T get(String path, T def) {
			JSONObject p = parentOf(path, false);
			Object v = p == null ? null : p.opt(lastKey(path));
			return isNull(v) ? def : (T) v;
		}

		/** Sets (null removes) the value at path and returns the whole text. */
		public String update(String path, Object value) {
			JSONObject p = parentOf(path, true);
			try {
				if (p != null)
					p.put(lastKey(path), value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return toString();
		}

		/** Removes path; false when it was not there. */
		public boolean delete(String path) {
			JSONObject p = parentOf(path, false);
			return p != null && p.remove(lastKey(path)) != null;
		}

		/** The object at path, or null. */
		public JSONObject findPath(String path) {
			JSONObject p = parentOf(path, false);
			return p == null ? null : p.optJSONObject(lastKey(path));
		}

		@Override
		public String toString() {
			return root.toString();
		}

		public static <T> T get(String json, String path, T def) {
			return new JsonField(json).get(path, def);
		}

		public static String update(String json, String path, Object value) {
			return new JsonField(json).update(path, value);
		}
	}
}
