package com.zaltelio.utils;

/**
 * Bit转换类
 * 提供Java.lang常用数据类型和byte[]之间的转换
 */
public class BitUtils {

    /**
     * boolean转byte[]
     *
     * @param b 源值
     * @return byte[]
     */
    public static byte[] boolean2Bytes(boolean b) {
        // Encodes true as 1 and false as 0, in a single byte.
        return new byte[]{(byte) (b ? 1 : 0)};
    }

    /**
     * byte[]转boolean
     *
     * @param b 源值
     * @return boolean
     */
    public static boolean bytes2Boolean(byte[] b) {
        // Only the exact byte 1 reads as true; 2 or -1 read as false. An empty array throws.
        return b[0] == (byte) 1 ? true : false;
    }

    /**
     * short转byte[]
     *
     * @param s 源值
     * @return byte[]
     */
    public static byte[] short2Bytes(short s) {
        byte[] b = new byte[2];
        for (int i = 0; i < b.length; i++) {
            // Big-endian: i=0 shifts by 8 and i=1 by 0, so 0x1234 becomes {0x12, 0x34}.
            b[i] = (byte) ((s >> 16 - (i + 1) * 8) & 0xff);
        }
        return b;
    }

    /**
     * byte[]转short
     *
     * @param b 源值
     * @return short
     */
    public static short bytes2Short(byte[] b) {
        short s = 0x00;
        for (int i = 0; i < b.length; i++) {
            // The & 0xff stops a negative byte from sign-extending over the bits already shifted
            // in. Longer input keeps only the last two bytes, and empty input gives 0.
            s = (short) (s << 8 | b[i] & 0xff);
        }
        return s;
    }

    /**
     * char转byte[]
     *
     * @param c 源值
     * @return byte[]
     */
    public static byte[] char2Bytes(char c) {
        byte[] b = new byte[2];
        for (int i = 0; i < b.length; i++) {
            // Same big-endian layout as short2Bytes; 'A' (0x0041) becomes {0x00, 0x41}.
            b[i] = (byte) ((c >> 16 - (i + 1) * 8) & 0xff);
        }
        return b;
    }

    /**
     * byte[]转char
     *
     * @param b 源值
     * @return char
     */
    public static char bytes2Char(byte[] b) {
        char c = 0x00;
        for (int i = 0; i < b.length; i++) {
            // Masking keeps bytes of 0x80 and above from turning into negative ints that would
            // fill the high bits.
            c = (char) (c << 8 | b[i] & 0xff);
        }
        return c;
    }

    /**
     * int转byte[]
     *
     * @param i 源值
     * @return byte[]
     */
    public static byte[] int2Bytes(int i) {
        byte[] b = new byte[4];
        for (int j = 0; j < b.length; j++) {
            // Shifts 24, 16, 8, 0, so 0x01020304 becomes {1, 2, 3, 4}, most significant byte
            // first.
            b[j] = (byte) ((i >> 32 - (j + 1) * 8) & 0xff);
        }
        return b;
    }

    /**
     * byte[]转int
     *
     * @param b 源值
     * @return int
     */
    public static int bytes2Int(byte[] b) {
        int i = 0;
        for (int j = 0; j < b.length; j++) {
            // Each step shifts earlier bytes up by 8, so input longer than 4 keeps only the last
            // four bytes. Input shorter than 4 fills the low bytes only.
            i = i << 8 | b[j] & 0xff;
        }
        return i;
    }

    /**
     * long转byte[]
     *
     * @param l 源值
     * @return byte[]
     */
    public static byte[] long2Bytes(long l) {
        byte[] b = new byte[8];
        for (int i = 0; i < b.length; i++) {
            // Shifts 56 down to 0, giving the most significant byte first.
            b[i] = (byte) ((l >> 64 - (i + 1) * 8) & 0xff);
        }
        return b;
    }

    /**
     * byte[]转long
     *
     * @param b 源值
     * @return long
     */
    public static long bytes2Long(byte[] b) {
        long l = 0x00;
        for (int i = 0; i < b.length; i++) {
            // The masked int widens to a non-negative long, so no sign bits leak into the result.
            // Only the last 8 bytes survive.
            l = l << 8 | b[i] & 0xff;
        }
        return l;
    }

    /**
     * float转byte[]
     * - Float.floatToIntBits(n)转int
     *
     * @param f 源值
     * @return byte[]
     */
    public static byte[] float2Bytes(float f) {
        // floatToIntBits maps every NaN to one canonical pattern, so NaN payloads are not kept.
        return int2Bytes(Float.floatToIntBits(f));
    }

    /**
     * byte[]转float
     * - 转int后Float.intBitsToFloat作为float返回
     *
     * @param b 源值
     * @return float
     */
    public static float bytes2Float(byte[] b) {
        // Expects the 4-byte big-endian layout written by float2Bytes.
        return Float.intBitsToFloat(bytes2Int(b));
    }

    /**
     * double转byte[]
     * - Double.doubleToLongBits(n)转long
     *
     * @param d 源值
     * @return byte[]
     */
    public static byte[] double2Bytes(double d) {
        // doubleToLongBits collapses NaNs to one canonical pattern before encoding.
        return long2Bytes(Double.doubleToLongBits(d));
    }

    /**
     * byte[]转double
     * - 转long后Double.longBitsToDouble作为double返回
     *
     * @param b 源值
     * @return double
     */
    public static double bytes2Double(byte[] b) {
        return Double.longBitsToDouble(bytes2Long(b));
    }

    /**
     * short[]转byte[]
     * - short2Bytes组长度为短整数2倍的byte[]
     *
     * @param s 源值
     * @return byte[]
     */
    public static byte[] shorts2Bytes(short[] s) {
        // Each short takes two consecutive bytes, in array order.
        byte[] b = new byte[s.length * 2];
        for (int i = 0; i < s.length; i++) {
            byte[] bs = short2Bytes(s[i]);
            for (int j = 0, k = i * 2; j < bs.length; j++) {
                b[k++] = bs[j];
            }
        }
        return b;
    }

    /**
     * byte[]转short[]
     * - 源值长度整除2个byte组成短整数
     *
     * @param b 源值
     * @return short[]
     */
    public static short[] bytes2Shorts(byte[] b) {
        // An odd trailing byte is not dropped: b[i + j] then reads past the end and throws.
        short[] s = new short[b.length / 2];
        for (int i = 0; i < b.length; i += 2) {
            byte[] b2 = new byte[2];
            for (int j = 0; j < b2.length; j++) {
                b2[j] = b[i + j];
            }
            s[i / 2] = bytes2Short(b2);
        }
        return s;
    }

    /**
     * char[]转byte[]
     * - char2Bytes组长度为字符2倍的byte[]
     *
     * @param c 源值
     * @return byte[]
     */
    public static byte[] chars2Bytes(char[] c) {
        byte[] b = new byte[c.length * 2];
        for (int i = 0; i < c.length; i++) {
            byte[] bs = char2Bytes(c[i]);
            for (int j = 0, k = i * 2; j < bs.length; j++) {
                b[k++] = bs[j];
            }
        }
        return b;
    }

    /**
     * byte[]转char[]
     * - 源值长度整除2个byte组成字符
     *
     * @param b 源值
     * @return char[]
     */
    public static char[] bytes2Chars(byte[] b) {
        char[] c = new char[b.length / 2];
        // Same stride-2 rule as bytes2Shorts; the length must be even or the last read throws.
        for (int i = 0; i < b.length; i += 2) {
            byte[] b2 = new byte[2];
            for (int j = 0; j < b2.length; j++) {
                b2[j] = b[i + j];
            }
            c[i / 2] = bytes2Char(b2);
        }
        return c;
    }

    /**
     * int[]转byte[]
     * - int2Bytes组长度为整数4倍的byte[]
     *
     * @param i 源值
     * @return byte[]
     */
    public static byte[] ints2Bytes(int[] i) {
        byte[] b = new byte[i.length * 4];
        for (int j = 0; j < i.length; j++) {
            byte[] bs = int2Bytes(i[j]);
            for (int k = 0, l = j * 4; k < bs.length; k++) {
                b[l++] = bs[k];
            }
        }
        return b;
    }

    /**
     * byte[]转int[]
     * - 源值长度整除4个byte组成整数
     *
     * @param b 源值
     * @return int[]
     */
    public static int[] bytes2Ints(byte[] b) {
        int[] i = new int[b.length / 4];
        // The length must be a multiple of 4, or the last group indexes past the end.
        for (int j = 0; j < b.length; j += 4) {
            byte[] b2 = new byte[4];
            for (int k = 0; k < b2.length; k++) {
                b2[k] = b[j + k];
            }
            i[j / 4] = bytes2Int(b2);
        }
        return i;
    }

    /**
     * long[]转byte[]
     * - long2Bytes组长度为长整数8倍的byte[]
     *
     * @param l 源值
     * @return byte[]
     */
    public static byte[] longs2Bytes(long[] l) {
        byte[] b = new byte[l.length * 8];
        for (int i = 0; i < l.length; i++) {
            byte[] bs = long2Bytes(l[i]);
            for (int j = 0, k = i * 8; j < bs.length; j++) {
                b[k++] = bs[j];
            }
        }
        return b;
    }

    /**
     * byte[]转long[]
     * - 源值长度整除8个byte组成长整数
     *
     * @param b 源值
     * @return long[]
     */
    public static long[] bytes2Longs(byte[] b) {
        long[] l = new long[b.length / 8];
        // The length must be a multiple of 8, or the last group indexes past the end.
        for (int i = 0; i < b.length; i += 8) {
            byte[] b2 = new byte[8];
            for (int j = 0; j < b2.length; j++) {
                b2[j] = b[i + j];
            }
            l[i / 8] = bytes2Long(b2);
        }
        return l;
    }

    /**
     * float[]转byte[]
     * - float2Bytes组长度为浮点数4倍的byte[]
     *
     * @param f 源值
     * @return byte[]
     */
    public static byte[] floats2Bytes(float[] f) {
        byte[] b = new byte[f.length * 4];
        for (int i = 0; i < f.length; i++) {
            byte[] bs = float2Bytes(f[i]);
            for (int j = 0, k = i * 4; j < bs.length; j++) {
                b[k++] = bs[j];
            }
        }
        return b;
    }

    /**
     * byte[]转float[]
     * - 源值长度整除4个byte组成浮点数
     *
     * @param b 源值
     * @return float[]
     */
    public static float[] bytes2Floats(byte[] b) {
        float[] f = new float[b.length / 4];
        // Groups of 4 bytes decode as floats; a partial last group throws.
        for (int i = 0; i < b.length; i += 4) {
            byte[] b2 = new byte[4];
            for (int j = 0; j < b2.length; j++) {
                b2[j] = b[i + j];
            }
            f[i / 4] = bytes2Float(b2);
        }
        return f;
    }

    /**
     * double[]转byte[]
     * - double2Bytes组长度为双精度数8倍的byte[]
     *
     * @param d 源值
     * @return byte[]
     */
    public static byte[] doubles2Bytes(double[] d) {
        byte[] b = new byte[d.length * 8];
        for (int i = 0; i < d.length; i++) {
            byte[] bs = double2Bytes(d[i]);
            for (int j = 0, k = i * 8; j < bs.length; j++) {
                b[k++] = bs[j];
            }
        }
        return b;
    }

    /**
     * byte[]转double[]
     * - 源值长度整除8个byte组成双精度数
     *
     * @param b 源值
     * @return double[]
     */
    public static double[] bytes2Doubles(byte[] b) {
        double[] d = new double[b.length / 8];
        // Groups of 8 bytes decode as doubles; a partial last group throws.
        for (int i = 0; i < b.length; i += 8) {
            byte[] b2 = new byte[8];
            for (int j = 0; j < b2.length; j++) {
                b2[j] = b[i + j];
            }
            d[i / 8] = bytes2Double(b2);
        }
        return d;
    }

    /**
     * boolean[]转byte[]
     * - boolean2Bytes转并组长度为布尔值的byte[]
     *
     * @param b 源值
     * @return byte[]
     */
    public static byte[] booleans2Bytes(boolean[] b) {
        byte[] b2 = new byte[b.length];
        for (int i = 0; i < b.length; i++) {
            b2[i] = boolean2Bytes(b[i])[0];
        }
        return b2;
    }

    /**
     * byte[]转boolean[]
     * -  bytes2Boolean转并组长度为数组长度的boolean[]
     *
     * @param b 源值
     * @return boolean[]
     */
    public static boolean[] bytes2Booleans(byte[] b) {
        boolean[] b2 = new boolean[b.length];
        for (int i = 0; i < b.length; i++) {
            // Each byte is judged alone, so only a byte of 1 maps to true.
            b2[i] = bytes2Boolean(new byte[]{b[i]});
        }
        return b2;
    }

}
