/*
 * Defines the shared base for the symbology encoders in this package, plus static helpers they and
 * other callers use. Each subclass supplies encode and adjustContents and reads its own keys from
 * the string-keyed hints map, while getEncodeHints turns the common keys into the margin and
 * character-set hints handed to the underlying encoders. The static members convert a finished
 * BitMatrix into an Android Bitmap, read resource strings with fallbacks, normalize UUID text, and
 * register or unregister broadcast receivers by reflection. The nested EncodeOptions records the
 * contents and flags of one encode call and carries a few unrelated static utilities.
 */
package com.syrovia.barcode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.syrovia.common.BooleanValue;
import com.syrovia.common.IntegerValue;
import com.syrovia.common.ReflectionUtils;
import com.syrovia.common.StringUtils;
import com.syrovia.encoding.BarcodeFormat;
import com.syrovia.encoding.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.syrovia.view.ResourceStrings;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * <二維碼/條形碼编码>
 */
public abstract class BarcodeWriter
{
    /**
     * Never null after construction: a null argument becomes an empty map, and a non-null map is
     * stored as given, so later changes by the caller are seen here.
     */
    protected final Map<String, Object> hints;

    protected BarcodeWriter(Map<String, Object> hints)
    {
        this.hints = (hints == null ? new HashMap<String, Object>() : hints);
    }

	/**
	 * MARGIN defaults to 0 when absent. CHARACTER_SET is used verbatim when given; otherwise the
	 * contents are scanned, and any char from U+0100 upward selects UTF-8 while anything else
	 * selects ISO-8859-1. For example, "café" (é is U+00E9) stays ISO-8859-1, but "Ω" (U+03A9) or
	 * any surrogate half of an emoji selects UTF-8.
	 */
	protected Map<EncodeHintType, Object> getEncodeHints(String contents)
    {
        Map<EncodeHintType, Object> encodeHints = new HashMap<EncodeHintType, Object>();
        Object value = hints.get("MARGIN");
        if(value != null)
            encodeHints.put(EncodeHintType.MARGIN, value);
        else
            encodeHints.put(EncodeHintType.MARGIN, 0);
        Object charset = hints.get("CHARACTER_SET");
        if(charset != null)
        {
            encodeHints.put(EncodeHintType.CHARACTER_SET, charset);
        } else
        {
            // Runs the subclass substitution so an empty input is judged by what will actually be
            // encoded; the result only feeds the check below.
            contents = adjustContents(contents);
            // characters beyond Latin-1 need UTF-8
            if(!TextUtils.isEmpty(contents) && Pattern.compile("[\u0100-\uffff]").matcher(contents).find())
                encodeHints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            else
                encodeHints.put(EncodeHintType.CHARACTER_SET, "ISO-8859-1");
        }
        return encodeHints;
    }

    protected abstract String adjustContents(String s);

    /**
     * Builds the pixels row-major in one int array, with a set bit becoming opaque black and a
     * clear bit opaque white, then copies the array into a new ARGB_8888 bitmap of the same size.
     */
    public static Bitmap toBitmap(BitMatrix matrix) {
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			// Start of row y in the flat array; in a 3-wide matrix, pixel (1,1) lands at index
			// 1*3+1 = 4.
			int offset = y * width;
			for (int x = 0; x < width; x++)
				pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
    }

    public abstract BarcodeResult encode(String contents, int width, int height);

    public static boolean getResourceBoolean(int id, boolean defaultValue)
    {
        return BooleanValue.toBoolean(ResourceStrings.getString(id), defaultValue);
    }

    /**
     * Only a null lookup falls back to the default; an empty string is returned as is.
     */
    public static String getResourceString(int id, String defaultValue)
    {
        String s = ResourceStrings.getString(id);
        if(s == null)
            return defaultValue;
        else
            return s;
    }

    /**
     * Null or empty text, or text that IntegerValue.valueOf cannot turn into a value, gives the
     * default.
     */
    public static int getResourceInt(int id, int defaultValue)
    {
        String s = ResourceStrings.getString(id);
        if(TextUtils.isEmpty(s))
            return defaultValue;
        IntegerValue intValue = IntegerValue.valueOf(s);
        return intValue != null ? intValue.value : defaultValue;
    }

	/**
	 * Accepts only 32 or 36 characters; anything else, or text UUID.fromString rejects, gives
	 * null.
	 */
	public static String normalizeUuid(String s)
    {
        if(TextUtils.isEmpty(s))
            return null;
        int length = s.length();
        if(length != 32 && length != 36)
            return null;
        // insert the dashes of the canonical UUID form
        if(length == 32)
            s = (new StringBuilder()).append(s.substring(0, 8)).append("-").append(s.substring(8, 12)).append("-").append(s.substring(12, 16)).append("-").append(s.substring(16, 20)).append("-").append(s.substring(20, 32)).toString();
        // UUID.fromString throws on malformed text; every Throwable here is turned into a null
        // result.
        try
        {
            if(UUID.fromString(s) != null)
                return StringUtils.normalize(s);
        }
        catch(Throwable throwable)
        {
            return null;
        }
        return null;
    }

	/**
	 * Looks up registerReceiver(BroadcastReceiver, IntentFilter) on the context's runtime class
	 * and invokes it through ReflectionUtils. A null context or receiver, or no method found,
	 * gives null.
	 */
	public static Intent registerReceiver(Context context, BroadcastReceiver broadcastreceiver, IntentFilter intentfilter)
    {
        if(context == null || broadcastreceiver == null)
            return null;
        Method method = ReflectionUtils.getMethod(context.getClass(), "registerReceiver", new Class[] {
            BroadcastReceiver.class, IntentFilter.class
        });
        if(method == null)
            return null;
        Object obj = ReflectionUtils.invoke(method, context, new Object[] {
            broadcastreceiver, intentfilter
        });
        // Any return value that is not an Intent, including null, is reported as null.
        return !(obj instanceof Intent) ? null : (Intent)obj;
    }

    /**
     * Mirrors registerReceiver: returns silently on a null context or receiver or when no matching
     * method is found, and the invocation result is discarded.
     */
    public static void unregisterReceiver(Context context, BroadcastReceiver broadcastreceiver)
    {
        if(context == null || broadcastreceiver == null)
            return;
        Method method = ReflectionUtils.getMethod(context.getClass(), "unregisterReceiver", new Class[] {
            BroadcastReceiver.class
        });
        if(method == null)
        {
            return;
        } else
        {
            ReflectionUtils.invoke(method, context, new Object[] {
                broadcastreceiver
            });
            return;
        }
    }

	/**
	 * Per-call encode settings; contents, shortenLongText and repeatRowReducedWidth are public and
	 * final, while format and the margin and capacity flags are only reachable by the copying
	 * constructors.
	 */
	public static class EncodeOptions
	{
		private BarcodeFormat format;
		public final String contents;
		private boolean fullScreenOrWithoutMargin;
		private boolean encodeEnsureCapacity;

		public final boolean shortenLongText;
		public final boolean repeatRowReducedWidth;
		/**
		 * All four flags default to false.
		 */
		public EncodeOptions(BarcodeFormat format, String contents)
		{
			this(format, contents, false, false, false, false);
		}
		public EncodeOptions(BarcodeFormat format, String contents, boolean isFullScreenOrWithoutMargin, boolean isShortenLongText, boolean isRepeatRowReducedWidth)
		{
			this(format, contents, isFullScreenOrWithoutMargin, false, isShortenLongText, isRepeatRowReducedWidth);
		}
		public EncodeOptions(BarcodeFormat format, String contents, boolean isFullScreenOrWithoutMargin, boolean isEncodeEnsureCapacity, boolean isShortenLongText, boolean isRepeatRowReducedWidth)
		{
			this.format = format;
			this.contents = contents;
			fullScreenOrWithoutMargin = isFullScreenOrWithoutMargin;
			encodeEnsureCapacity = isEncodeEnsureCapacity;
			shortenLongText = isShortenLongText;
			repeatRowReducedWidth = isRepeatRowReducedWidth;
		}

		/**
		 * Copies every setting except the format, which is replaced.
		 */
		public EncodeOptions(EncodeOptions options, BarcodeFormat format)
		{
			this(format, options.contents, options.fullScreenOrWithoutMargin, options.encodeEnsureCapacity, options.shortenLongText, options.repeatRowReducedWidth);
		}

		/**
		 * Copies every setting but always sets encodeEnsureCapacity to true.
		 */
		public EncodeOptions(EncodeOptions options, boolean bypassCacheStorage)
		{
			this(options.format, options.contents, options.fullScreenOrWithoutMargin, true, options.shortenLongText, options.repeatRowReducedWidth);
		}

		/**
		 * Replaces the contents; format and the margin flag come from the source, and
		 * encodeEnsureCapacity is set to true.
		 */
		public EncodeOptions(EncodeOptions options, String contents, boolean isFullScreenOrWithoutMargin)
		{
			this(options.format, contents, options.fullScreenOrWithoutMargin, true, options.shortenLongText, options.repeatRowReducedWidth);
		}

		public EncodeOptions(EncodeOptions options, String contents, boolean isFullScreenOrWithoutMargin, boolean isEncodeEnsureCapacity)
		{
			this(options.format, contents, isFullScreenOrWithoutMargin, isEncodeEnsureCapacity, options.shortenLongText, options.repeatRowReducedWidth);
		}

        /**
         * Message.obtain(Message) copies the source's data bundle, so the data is detached first
         * and restored afterwards; the copy is then given the same Bundle object, meaning both
         * messages share one bundle rather than each holding its own.
         */
        public static Message copyMessage(Message msg)
        {
            if(msg == null)
                return null;
            Bundle data = msg.peekData();
            msg.setData(null);
            Message newmsg = Message.obtain(msg);
            msg.setData(data);
            if(newmsg == null)
            {
                return null;
            } else
            {
                newmsg.setData(data);
                return newmsg;
            }
        }

        /**
         * Maps A-Z to 0-25, a-z to 26-51 and 0-9 to 52-61, then '-' to 62, '_' to 63 and '.' to
         * 64; any other char gives -1. For example, 'c' gives 2+26 = 28 and '7' gives 7+52 = 59.
         */
        public static int charToIndex(char c)
        {
            if(c >= 'A' && c <= 'Z')
                return c - 'A';
            if(c >= 'a' && c <= 'z')
                return (c - 'a') + 26;
            if(c >= '0' && c <= '9')
                return (c - '0') + 52;
            if(c == '-')
                return 62;
            if(c == '.')
                return 64;
            return c != '_' ? -1 : 63;
        }

        // sets or clears bit 0x1000 of indexType
        public static int applyCompressedFlag(int indexType, int index, boolean isCompressed)
        {
            // The mask clears only bit 0x1000 and keeps every other bit, sign included: 0x1234
            // with false gives 0x0234, and 0x0034 with true gives 0x1034.
            return !isCompressed ? indexType & 0xffffefff : indexType | 0x1000;
        }
    }
}
