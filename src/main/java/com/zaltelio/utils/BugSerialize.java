/*
 * Converts an object graph to a compact binary stream and back, using reflection over instance
 * fields rather than java.io.Serializable. Writing starts in serialize: _serialize emits a class
 * header and each non-null instance field, and enObject writes wrapper values, strings, Class
 * objects, arrays and enum names. Reading mirrors this through deserialize, _deserialize and
 * deObject, which rebuild plain objects with Unsafe.allocateInstance and set their fields by name.
 * Within one call a class name is sent only once and later replaced by a one-byte marker, and a
 * field value seen before is written as a back-reference that the reader patches after the whole
 * stream is read. Optional GZIP and a password-based byte XOR wrap the stream, so writer and
 * reader must use the same settings.
 */
package com.zaltelio.utils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class BugSerialize
{
  /**
   * Cache from class name to resolved Class, filled by findClass and kept for the life of the JVM
   * across every serialize and deserialize call; only successful lookups are stored, so a name
   * that failed is tried again next time.
   */
  private static LinkedHashMap<String, Class<?>> ClassList = new LinkedHashMap();

  /**
   * The eight wrapper classes that isPrimitive treats like primitives, so their values are written
   * as raw bytes instead of being walked field by field.
   */
  private static Class[] classs = { 
    getClass("java.lang.Short"), getClass("java.lang.Byte"), 
    getClass("java.lang.Character"), 
    getClass("java.lang.Integer"), 
    getClass("java.lang.Long"), 
    getClass("java.lang.Float"), 
    getClass("java.lang.Double"), 
    getClass("java.lang.Boolean") };
  /**
   * Extra loaders that findClass tries, in insertion order, when Class.forName cannot resolve a
   * name; maintained through addClassLoader, removeClassLoader and clearClassLoader.
   */
  private static LinkedList<ClassLoader> loaders = new LinkedList();
  /**
   * One-byte class-name slot marking a field as a back-reference to an object already written; its
   * length prefix and its class-hash slot are both null_flag, and the referenced object hash
   * follows.
   */
  private static final byte[] quote_flag = new byte[] { 64 };
  /**
   * One-byte class-name slot written in place of a class name whose class hash was already sent in
   * this stream; the reader maps the class hash back to the stored name.
   */
  private static final byte[] quote_flag2 = new byte[] { 35 };
  /**
   * Encoded integer 1, used both as the length prefix of the one-byte quote_flag and as filler in
   * the class-hash slot of a back-reference.
   */
  private static final byte[] null_flag = intToByte(1);

  public static <T> byte[] serialize(T obj, String password)
    throws Throwable
  {
    return serialize(obj, true, password);
  }

  /**
   * The bytes are XORed with a key derived from the password and, when a password is given, a
   * second time with the key from "bug"; the byte-array deserialize overload with a password
   * undoes both passes. Both passes are plain XORs, so their order does not change the result, and
   * a null or empty password leaves the serialized bytes as they are.
   */
  public static <T> byte[] serialize(T obj, boolean gziped, String password)
    throws Throwable
  {
    byte[] bytes = serialize(obj, gziped);
    endeData(bytes, password);
    if ((password != null) && (!password.isEmpty())) {
      endeData(bytes, "bug");
    }
    return bytes;
  }

  public static <T> byte[] serialize(T obj) throws Throwable
  {
    return serialize(obj, true);
  }
  public static <T> byte[] serialize(T obj, boolean gziped) throws Throwable {
    // The stream overload flushes but does not close its output, so every byte, including the GZIP
    // trailer, is already in sos when toByteArray runs.
    ByteArrayOutputStream sos = new ByteArrayOutputStream();
    serialize(obj, sos, gziped);
    sos.close();
    return sos.toByteArray();
  }

  /**
   * Stream form with GZIP on and a password.
   */
  public static <T> void serialize(T obj, OutputStream output, String password)
    throws Throwable
  {
    serialize(obj, output, true, password);
  }

  /**
   * Only the password key is applied on this path; the byte-array overloads add a second XOR with
   * "bug", so the matching reader is the stream deserialize overload with the same password. The
   * XOR sits below the buffer and GZIP layers, so compressed bytes are encoded as they leave.
   */
  public static <T> void serialize(T obj, OutputStream output, boolean gziped, String password)
    throws Throwable
  {
    // A null or empty password makes MOutputStream pass bytes through unchanged, because endeData
    // returns early.
    output = new MOutputStream(output, password);
    serialize(obj, output, gziped);
  }

  public static <T> void serialize(T obj, OutputStream output) throws Throwable {
    serialize(obj, output, true);
  }

  /**
   * Core writer. Each call starts with fresh lookup tables, so class-name sharing and
   * back-references never span two calls. The output is flushed but not closed; closing it is left
   * to the caller.
   */
  public static <T> void serialize(T obj, OutputStream output, boolean gziped) throws Throwable {
    // Class hashes whose full name has already been written in this call.
    LinkedList classInfos = new LinkedList();
    // Hashes of field values already written in full, which later occurrences point back to.
    LinkedList objInfos = new LinkedList();
    // Field lists per class hash, so getFields runs once per class in a call.
    LinkedHashMap classTypes = new LinkedHashMap();
    // Hash-to-object table through which getObjectHash gives each distinct object its own number.
    LinkedHashMap objIds = new LinkedHashMap();
    // Buffering batches the many small writes of length prefixes and markers before they reach
    // GZIP or the target stream.
    if (!(output instanceof BufferedOutputStream)) {
      output = new BufferedOutputStream(output);
    }
    if (gziped) {
      output = new GZIPOutputStream(output);
    }
    _serialize(obj, output, classInfos, objInfos, classTypes, objIds);
    // finish writes the GZIP trailer without closing the underlying stream, which the caller still
    // owns; flush alone would leave the compressed data without its trailer.
    if (gziped) {
      ((GZIPOutputStream)output).finish();
    }
    output.flush();
    classInfos.clear();
    objInfos.clear();
    classTypes.clear();
  }

  /**
   * Writes an ordinary object as class-name length and name (or the quote_flag2 marker), class
   * hash, object hash, count of non-null instance fields, then per field its name length, its name
   * and either a back-reference or the value through enObject. Wrapper values, strings, Class
   * objects, arrays and enums skip this layout and go straight to enObject.
   */
  private static <T> void _serialize(T obj, OutputStream output, LinkedList<Integer> classInfos, LinkedList<Integer> objInfos, LinkedHashMap<Integer, LinkedList<Field>> classTypes, LinkedHashMap<Integer, Object> objIds)
    throws Throwable
  {
    // Writing nothing for null works because readLength returns 0 at end of stream, so deserialize
    // turns an empty graph back into null.
    if (obj == null) return;
    if ((!isPrimitive(obj.getClass())) && (
      (!obj.getClass().equals(getClass("java.lang.String"))) && (
      (!obj.getClass().equals(getClass("java.lang.Class"))) && (!obj.getClass().isArray()) && (!(obj instanceof Enum)))))
    {
      Class cls = obj.getClass();
      // The Class object's own hash stands for the class, so it stays the same for every instance
      // met in this call.
      int classHash = getObjectHash(cls, objIds);
      byte[] clas;
      // The first time a class appears its full UTF-8 name goes out; afterwards only the one-byte
      // marker, which the reader resolves through the class hash written next.
      if (!classInfos.contains(new Integer(classHash))) {
        clas = cls.getName().getBytes("utf-8");
        classInfos.add(new Integer(classHash));
      } else {
        clas = quote_flag2;
      }
      output.write(intToByte(clas.length));
      output.write(clas);
      output.write(intToByte(classHash));
      // The object hash lets the reader register the rebuilt object under the same number that
      // back-references to it carry.
      output.write(intToByte(getObjectHash(obj, objIds)));
      LinkedList<Field> fields = null;
      // Field lists are cached by class hash because getFields walks every superclass.
      if (classTypes.containsKey(new Integer(classHash))) {
        fields = classTypes.get(classHash);
      } else {
        fields = getFields(obj);
        classTypes.put(new Integer(classHash), fields);
      }
      LinkedList<BugField> bugfields = new LinkedList<BugField>();
      for (Field field : fields) {
        // Static fields belong to the class, not the instance, so they are left out even though
        // getFields returns them.
        if (Modifier.isStatic(field.getModifiers())) continue;

        // Null values are not collected and so never written; the reader leaves those fields at
        // the zero, false or null default that allocateInstance gives them.
        Object fobj = FieldUtils.getField(obj, field.getName());
        if (fobj != null) {
          bugfields.add(new BugField(obj, field, fobj));
        }
      }
      // The count covers only the non-null fields collected above, which is the number of entries
      // the reader loops over.
      output.write(intToByte(bugfields.size()));
      for (BugField bugs : bugfields) {
        Object fieldobj = bugs.getFieldobj();
        output.write(bugs.getLength());
        output.write(bugs.getBytes());
        // The hash comes from object identity, so two equal but distinct objects are still written
        // separately.
        int fieldobjHash = getObjectHash(fieldobj, objIds);
        // A value is written in full only the first time its hash shows up as a field value in
        // this call; the check covers field values only, not the top-level object or array
        // elements. Example: fields a and b holding the same list L write L in full under a and a
        // back-reference under b.
        if (objInfos.contains(new Integer(fieldobjHash))) {
          // already written once: emit a back-reference instead of the value
          output.write(null_flag);
          output.write(quote_flag);
          output.write(null_flag);
          // Hash of the earlier object; the reader queues it with the owning object and field name
          // and sets the field once everything is read.
          output.write(intToByte(fieldobjHash));
        } else {
          objInfos.add(new Integer(fieldobjHash));
          enObject(fieldobj, output, classInfos, objInfos, classTypes, objIds);
        }
      }
      return;
    }
    // Non-plain values need no field loop, so enObject writes their header and payload directly.
    enObject(obj, output, classInfos, objInfos, classTypes, objIds);
  }

  /**
   * Writes a value as class-name length and name (or marker), class hash, object hash, then a
   * payload chosen by type: wrapper bytes, UTF-8 text, a class name, an array or an enum constant
   * name, each with its own length prefix. Plain objects fall through to _serialize, which writes
   * a second header, and the reader consumes both headers in the same order.
   */
  private static void enObject(Object obj, OutputStream output, LinkedList<Integer> classInfos, LinkedList<Integer> objInfos, LinkedHashMap<Integer, LinkedList<Field>> classTypes, LinkedHashMap<Integer, Object> objIds)
    throws Throwable
  {
    // For an enum constant with its own body getClass returns an anonymous subclass, so
    // getDeclaringClass supplies the enum type that Enum.valueOf needs when reading.
    Class cls = obj instanceof Enum ? ((Enum)obj).getDeclaringClass() : obj.getClass();
    int classHash = getObjectHash(cls, objIds);
    byte[] clas;
    if (!classInfos.contains(new Integer(classHash))) {
      clas = cls.getName().getBytes("utf-8");
      classInfos.add(new Integer(classHash));
    } else {
      clas = quote_flag2;
    }
    output.write(intToByte(clas.length));
    output.write(clas);
    output.write(intToByte(classHash));
    output.write(intToByte(getObjectHash(obj, objIds)));
    // Wrapper bytes come from BitUtils and are decoded with the matching bytes2 method; a Byte is
    // stored as one raw byte.
    if (isPrimitive(cls)) {
      byte[] bytes = null;
      if (cls.equals(getClass("java.lang.Integer")))
        bytes = BitUtils.int2Bytes(((Integer)obj).intValue());
      else if (cls.equals(getClass("java.lang.Character")))
        bytes = BitUtils.char2Bytes(((Character)obj).charValue());
      else if (cls.equals(getClass("java.lang.Short")))
        bytes = BitUtils.short2Bytes(((Short)obj).shortValue());
      else if (cls.equals(getClass("java.lang.Long")))
        bytes = BitUtils.long2Bytes(((Long)obj).longValue());
      else if (cls.equals(getClass("java.lang.Float")))
        bytes = BitUtils.float2Bytes(((Float)obj).floatValue());
      else if (cls.equals(getClass("java.lang.Double")))
        bytes = BitUtils.double2Bytes(((Double)obj).doubleValue());
      else if (cls.equals(getClass("java.lang.Byte")))
        bytes = new byte[] { ((Byte)obj).byteValue() };
      else if (cls.equals(getClass("java.lang.Boolean"))) {
        bytes = BitUtils.boolean2Bytes(((Boolean)obj).booleanValue());
      }
      output.write(intToByte(bytes.length));
      output.write(bytes);
    } else if (cls.equals(getClass("java.lang.String"))) {
      byte[] bs = ((String)obj).getBytes("utf-8");
      output.write(intToByte(bs.length));
      output.write(bs);
    } else if (cls.equals(getClass("java.lang.Class"))) {
      // A Class value is written by name only and resolved again with findClass, so the reading
      // side must be able to load that class.
      byte[] bs = ((Class)obj).getName().getBytes("utf-8");
      output.write(intToByte(bs.length));
      output.write(bs);
    } else if (cls.isArray())
    {
      // Primitive arrays are packed into one length-prefixed byte block; the reader learns the
      // element type from the class name in the header, not from the payload.
      if ((obj instanceof byte[])) { byte[] bs = (byte[])obj;
        output.write(intToByte(bs.length));
        output.write(bs);
        return; }
      if ((obj instanceof short[])) { byte[] bs = BitUtils.shorts2Bytes((short[])obj);
        output.write(intToByte(bs.length));
        output.write(bs);
        return; }
      if ((obj instanceof int[])) { byte[] bs = BitUtils.ints2Bytes((int[])obj);
        output.write(intToByte(bs.length));
        output.write(bs);
        return; }
      if ((obj instanceof long[])) { byte[] bs = BitUtils.longs2Bytes((long[])obj);
        output.write(intToByte(bs.length));
        output.write(bs);
        return; }
      if ((obj instanceof float[])) { byte[] bs = BitUtils.floats2Bytes((float[])obj);
        output.write(intToByte(bs.length));
        output.write(bs);
        return; }
      if ((obj instanceof double[])) { byte[] bs = BitUtils.doubles2Bytes((double[])obj);
        output.write(intToByte(bs.length));
        output.write(bs);
        return; }
      if ((obj instanceof char[])) { byte[] bs = BitUtils.chars2Bytes((char[])obj);
        output.write(intToByte(bs.length));
        output.write(bs);
        return; }
      if ((obj instanceof boolean[])) { byte[] bs = BitUtils.booleans2Bytes((boolean[])obj);
        output.write(intToByte(bs.length));
        output.write(bs);
        return; }
      // Boxed arrays are unboxed and written in the same packed form as their primitive
      // counterparts; the reader boxes them again based on the header class name.
      if ((obj instanceof Byte[]))
      {
        Byte[] src = (Byte[])obj;
        byte[] bs = new byte[src.length];
        for (int i = 0; i < src.length; i++) {
          bs[i] = src[i].byteValue();
        }
        output.write(intToByte(bs.length));
        output.write(bs);
        return; }
      if ((obj instanceof Short[]))
      {
        Short[] src = (Short[])obj;
        short[] bs = new short[src.length];
        for (int i = 0; i < src.length; i++) {
          bs[i] = src[i].shortValue();
        }
        byte[] bss = BitUtils.shorts2Bytes(bs);
        output.write(intToByte(bss.length));
        output.write(bss);
        return; }
      if ((obj instanceof Integer[]))
      {
        Integer[] src = (Integer[])obj;
        int[] bs = new int[src.length];
        for (int i = 0; i < src.length; i++) {
          bs[i] = src[i].intValue();
        }
        byte[] bss = BitUtils.ints2Bytes(bs);
        output.write(intToByte(bss.length));
        output.write(bss);
        return; }
      if ((obj instanceof Long[]))
      {
        Long[] src = (Long[])obj;
        long[] bs = new long[src.length];
        for (int i = 0; i < src.length; i++) {
          bs[i] = src[i].longValue();
        }
        byte[] bss = BitUtils.longs2Bytes(bs);
        output.write(intToByte(bss.length));
        output.write(bss);
        return; }
      if ((obj instanceof Float[]))
      {
        Float[] src = (Float[])obj;
        float[] bs = new float[src.length];
        for (int i = 0; i < src.length; i++) {
          bs[i] = src[i].floatValue();
        }
        byte[] bss = BitUtils.floats2Bytes(bs);
        output.write(intToByte(bss.length));
        output.write(bss);
        return; }
      if ((obj instanceof Double[]))
      {
        Double[] src = (Double[])obj;
        double[] bs = new double[src.length];
        for (int i = 0; i < src.length; i++) {
          bs[i] = src[i].doubleValue();
        }
        byte[] bss = BitUtils.doubles2Bytes(bs);
        output.write(intToByte(bss.length));
        output.write(bss);
        return; }
      if ((obj instanceof Character[]))
      {
        Character[] src = (Character[])obj;
        char[] bs = new char[src.length];
        for (int i = 0; i < src.length; i++) {
          bs[i] = src[i].charValue();
        }
        byte[] bss = BitUtils.chars2Bytes(bs);
        output.write(intToByte(bss.length));
        output.write(bss);
        return; }
      if ((obj instanceof Boolean[]))
      {
        Boolean[] src = (Boolean[])obj;
        boolean[] bs = new boolean[src.length];
        for (int i = 0; i < src.length; i++) {
          bs[i] = src[i].booleanValue();
        }
        byte[] bss = BitUtils.booleans2Bytes(bs);
        output.write(intToByte(bss.length));
        output.write(bss);
        return; }
      // Any other array writes its element count, then each element through enObject with a full
      // header, or a zero length for a null slot, which deObject reads back as null. Elements are
      // not recorded in objInfos, so each occurrence is written in full.
      int len = Array.getLength(obj);
      output.write(intToByte(len));
      for (int i = 0; i < len; i++) {
        Object fieldobj = Array.get(obj, i);
        if (fieldobj == null) {
          output.write(intToByte(0));
        } else {
          enObject(fieldobj, output, classInfos, objInfos, classTypes, objIds);
        }
      }
    } else if (cls.isEnum()) {
      // Enum constants travel by name and are rebuilt with Enum.valueOf, so renaming a constant
      // stops old data from being read.
      byte[] bs = ((Enum)obj).name().getBytes("utf-8");
      output.write(intToByte(bs.length));
      output.write(bs);
    } else {
      // Plain object: _serialize adds its own header, in which the class name is now the marker,
      // because the class hash was recorded just above.
      _serialize(obj, output, classInfos, objInfos, classTypes, objIds);
    }
  }

  public static <T> T deserialize(byte[] src, String password) throws Throwable
  {
    return deserialize(src, true, password);
  }

  /**
   * Works on a copy because endeData changes the array in place, so the caller's bytes stay as
   * given. The "bug" pass is undone first and then the password pass, mirroring the writer.
   */
  public static <T> T deserialize(byte[] src, boolean gziped, String password) throws Throwable
  {
    src = src.clone();
    if ((password != null) && (!password.isEmpty())) {
      endeData(src, "bug");
    }
    endeData(src, password);
    return deserialize(src, gziped);
  }

  public static <T> T deserialize(byte[] src) throws Throwable {
    return deserialize(src, true);
  }
  public static <T> T deserialize(byte[] src, boolean gziped) throws Throwable {
    // Reading from memory; closing a ByteArrayInputStream has no effect, so sis is closed only for
    // form.
    ByteArrayInputStream sis = new ByteArrayInputStream(src);
    Object obj = deserialize(sis, gziped);
    sis.close();
    return (T) obj;
  }

  public static <T> T deserialize(InputStream sis, String password)
    throws Throwable
  {
    return deserialize(sis, true, password);
  }

  /**
   * Wraps the source so each byte read is XORed back with the password key before GZIP sees it;
   * pairs with the stream serialize overload that takes a password.
   */
  public static <T> T deserialize(InputStream sis, boolean gziped, String password)
    throws Throwable
  {
    sis = new MInputStream(sis, password);
    return deserialize(sis, gziped);
  }

  public static <T> T deserialize(InputStream sis) throws Throwable {
    return deserialize(sis, true);
  }

  /**
   * Core reader: reads one value with _deserialize, then walks the chain of Data nodes that
   * back-references appended and sets each field to the object registered under its hash.
   * Resolution waits until the whole graph is read because the target may still be being filled in
   * when the reference is met.
   */
  public static <T> T deserialize(InputStream sis, boolean gziped) throws Throwable {
    LinkedHashMap classTypes = new LinkedHashMap();
    // Maps an object hash to the first value read with that hash; back-references are resolved
    // against it.
    LinkedHashMap objOwners = new LinkedHashMap();
    // Head of the back-reference chain; it holds no object, and queued nodes are appended behind
    // it through setParent.
    Data owner = new Data(null, null, 0);
    if (gziped) {
      sis = new GZIPInputStream(sis);
    }
    Object obj = _deserialize(sis, classTypes, objOwners, 
      owner);

    // resolve the back-references collected while reading
    Object o = null;
    // Walks from the head to the newest node; a node whose hash was never registered is left
    // unset, and a failed setField is ignored so the rest of the chain is still applied.
    while (true) {
      Integer hash = new Integer(owner.getHash());
      if (objOwners.containsKey(hash)) {
        o = objOwners.get(hash);
        try {
          FieldUtils.setField(owner.getObject(), 
            owner.getName(), o);
        }
        catch (Throwable e)
        {
        }
      }

      owner = owner.getParent();
      if (owner == null) break;
    }
    classTypes.clear();
    objOwners.clear();
    return (T) obj;
  }

  /**
   * Reads one value written by _serialize or enObject: class-name length (zero meaning null), name
   * or marker, class hash, object hash, then the payload for its type. Plain objects are allocated
   * and filled field by field, recursing for nested objects; back-references are queued on the
   * owner chain and not resolved here.
   */
  private static <T> T _deserialize(InputStream sis, LinkedHashMap<Integer, String> classTypes, LinkedHashMap<Integer, Object> objOwners, Data owner)
    throws Throwable
  {
    if (sis == null) return null;

    // Zero is also returned at end of stream, so an empty stream reads as null.
    int len = readLength(sis);
    if (len == 0) return null;

    byte[] bs = read(sis, len);

    String clazz = new String(bs, "utf-8");
    Integer classHash = new Integer(readLength(sis));
    // The first occurrence of a class hash stores the real name, because the writer sends the full
    // name before ever using the marker; a one-byte marker name is then replaced by that stored
    // name.
    if (!classTypes.containsKey(classHash)) {
      classTypes.put(classHash, clazz);
    }
    if ((bs.length == 1) && (bs[0] == quote_flag2[0])) {
      clazz = classTypes.get(classHash);
    }
    // findClass throws if the name cannot be resolved by Class.forName or any registered loader.
    Class cls = findClass(clazz);
    Integer objHash = new Integer(readLength(sis));

    // Each typed branch registers its value under the object hash only if that hash is new, so
    // back-references get the first value read for a hash.
    if (isPrimitive(cls)) {
      Object value = null;
      len = readLength(sis);
      bs = read(sis, len);
      if (cls.equals(getClass("java.lang.Integer")))
        value = new Integer(BitUtils.bytes2Int(bs));
      else if (cls.equals(getClass("java.lang.Character")))
        value = new Character(BitUtils.bytes2Char(bs));
      else if (cls.equals(getClass("java.lang.Short")))
        value = new Short(BitUtils.bytes2Short(bs));
      else if (cls.equals(getClass("java.lang.Long")))
        value = new Long(BitUtils.bytes2Long(bs));
      else if (cls.equals(getClass("java.lang.Float")))
        value = new Float(BitUtils.bytes2Float(bs));
      else if (cls.equals(getClass("java.lang.Double")))
        value = new Double(BitUtils.bytes2Double(bs));
      else if (cls.equals(getClass("java.lang.Byte")))
        value = new Byte(bs[0]);
      else if (cls.equals(getClass("java.lang.Boolean"))) {
        value = new Boolean(BitUtils.bytes2Boolean(bs));
      }

      if (!objOwners.containsKey(objHash)) {
        objOwners.put(objHash, value);
      }
      return (T)value;
    }if (cls.equals(getClass("java.lang.String"))) {
      len = readLength(sis);
      bs = read(sis, len);
      String value = new String(bs, "utf-8");
      if (!objOwners.containsKey(objHash)) {
        objOwners.put(objHash, value);
      }
      return (T)value;
    }if (cls.equals(getClass("java.lang.Class"))) {
      len = readLength(sis);
      bs = read(sis, len);
      Class value = findClass(new String(bs, "utf-8"));
      if (!objOwners.containsKey(objHash)) {
        objOwners.put(objHash, value);
      }
      return (T)value;
    }if (cls.isArray()) {
      // Primitive arrays decode from one length-prefixed block; "[B" and the like are JVM
      // descriptor names that Class.forName accepts.
      if (cls.equals(getClass("[B"))) {
        bs = read(sis, readLength(sis));
        if (!objOwners.containsKey(objHash)) {
          objOwners.put(objHash, bs);
        }
        return (T)bs; }
      if (cls.equals(getClass("[S"))) {
        short[] value = BitUtils.bytes2Shorts(read(sis, readLength(sis)));
        if (!objOwners.containsKey(objHash)) {
          objOwners.put(objHash, value);
        }
        return (T)value; }
      if (cls.equals(getClass("[I"))) {
        int[] value = BitUtils.bytes2Ints(read(sis, readLength(sis)));
        if (!objOwners.containsKey(objHash)) {
          objOwners.put(objHash, value);
        }
        return (T)value; }
      if (cls.equals(getClass("[J"))) {
        long[] value = BitUtils.bytes2Longs(read(sis, readLength(sis)));
        if (!objOwners.containsKey(objHash)) {
          objOwners.put(objHash, value);
        }
        return (T)value; }
      if (cls.equals(getClass("[F"))) {
        float[] value = BitUtils.bytes2Floats(read(sis, readLength(sis)));
        if (!objOwners.containsKey(objHash)) {
          objOwners.put(objHash, value);
        }
        return (T)value; }
      if (cls.equals(getClass("[D"))) {
        double[] value = BitUtils.bytes2Doubles(read(sis, readLength(sis)));
        if (!objOwners.containsKey(objHash)) {
          objOwners.put(objHash, value);
        }
        return (T)value; }
      if (cls.equals(getClass("[C"))) {
        char[] value = BitUtils.bytes2Chars(read(sis, readLength(sis)));
        if (!objOwners.containsKey(objHash)) {
          objOwners.put(objHash, value);
        }
        return (T)value; }
      if (cls.equals(getClass("[Z"))) {
        boolean[] value = BitUtils.bytes2Booleans(read(sis, readLength(sis)));
        if (!objOwners.containsKey(objHash)) {
          objOwners.put(objHash, value);
        }
        return (T)value; }
      // Boxed arrays are read as primitive blocks and boxed element by element.
      if (cls.equals(getClass("[Ljava.lang.Byte;")))
      {
        byte[] array = read(sis, readLength(sis));
        Byte[] value = new Byte[array.length];
        for (int i = 0; i < array.length; i++) {
          value[i] = new Byte(array[i]);
        }

        if (!objOwners.containsKey(objHash)) {
          objOwners.put(objHash, value);
        }
        return (T)value; }
      if (cls.equals(
        getClass("[Ljava.lang.Short;")))
      {
        short[] array = BitUtils.bytes2Shorts(read(sis, readLength(sis)));
        Short[] value = new Short[array.length];
        for (int i = 0; i < array.length; i++) {
          value[i] = new Short(array[i]);
        }

        if (!objOwners.containsKey(objHash)) {
          objOwners.put(objHash, value);
        }
        return (T)value; }
      if (cls.equals(
        getClass("[Ljava.lang.Integer;")))
      {
        int[] array = BitUtils.bytes2Ints(read(sis, readLength(sis)));
        Integer[] value = new Integer[array.length];
        for (int i = 0; i < array.length; i++) {
          value[i] = new Integer(array[i]);
        }

        if (!objOwners.containsKey(objHash)) {
          objOwners.put(objHash, value);
        }
        return (T)value; }
      if (cls.equals(
        getClass("[Ljava.lang.Long;")))
      {
        long[] array = BitUtils.bytes2Longs(read(sis, readLength(sis)));
        Long[] value = new Long[array.length];
        for (int i = 0; i < array.length; i++) {
          value[i] = new Long(array[i]);
        }

        if (!objOwners.containsKey(objHash)) {
          objOwners.put(objHash, value);
        }
        return (T)value; }
      if (cls.equals(
        getClass("[Ljava.lang.Float;")))
      {
        float[] array = BitUtils.bytes2Floats(read(sis, readLength(sis)));
        Float[] value = new Float[array.length];
        for (int i = 0; i < array.length; i++) {
          value[i] = new Float(array[i]);
        }

        if (!objOwners.containsKey(objHash)) {
          objOwners.put(objHash, value);
        }
        return (T)value; }
      if (cls.equals(
        getClass("[Ljava.lang.Double;")))
      {
        double[] array = BitUtils.bytes2Doubles(read(sis, readLength(sis)));
        Double[] value = new Double[array.length];
        for (int i = 0; i < array.length; i++) {
          value[i] = new Double(array[i]);
        }

        if (!objOwners.containsKey(objHash)) {
          objOwners.put(objHash, value);
        }
        return (T)value; }
      if (cls.equals(
        getClass("[Ljava.lang.Character;")))
      {
        char[] array = BitUtils.bytes2Chars(read(sis, readLength(sis)));
        Character[] value = new Character[array.length];
        for (int i = 0; i < array.length; i++) {
          value[i] = new Character(array[i]);
        }

        if (!objOwners.containsKey(objHash)) {
          objOwners.put(objHash, value);
        }
        return (T)value; }
      if (cls.equals(
        getClass("[Ljava.lang.Boolean;")))
      {
        boolean[] array = BitUtils.bytes2Booleans(read(sis, readLength(sis)));
        Boolean[] value = new Boolean[array.length];
        for (int i = 0; i < array.length; i++) {
          value[i] = new Boolean(array[i]);
        }

        if (!objOwners.containsKey(objHash)) {
          objOwners.put(objHash, value);
        }
        return (T)value;
      }
      // Any other array type is read element by element by deObject, which derives the element
      // type from the array class name.
      Object value = deObject(clazz, sis, classTypes, objOwners, 
        owner);

      if (!objOwners.containsKey(objHash)) {
        objOwners.put(objHash, value);
      }
      return (T)value;
    }if (cls.isEnum()) {
      bs = read(sis, readLength(sis));
      Object value = Enum.valueOf(cls, new String(bs, "utf-8"));
      if (!objOwners.containsKey(objHash)) {
        objOwners.put(objHash, value);
      }
      return (T)value;
    }
    // Plain object: created without running a constructor, so fields absent from the stream keep
    // their zero, false or null default.
    Object obj = ClassToObject(cls);

    // Field count written by _serialize; each entry carries the field name and then a value
    // header, which may be a back-reference.
    len = readLength(sis);
    for (int i = 0; i < len; i++) {
      int nameLen = readLength(sis);
      String fieldName = new String(read(sis, nameLen), "utf-8");
      // Class name of the field value, or one of the two one-byte markers.
      byte[] fieldvb = read(sis, readLength(sis));
      String fieldv = new String(fieldvb, "utf-8");
      // For a back-reference this slot holds null_flag instead of a class hash.
      Integer fieldHash = new Integer(readLength(sis));
      if (!classTypes.containsKey(fieldHash)) {
        classTypes.put(fieldHash, fieldv);
      }
      // A one-byte name is either the class marker, resolved through the class hash, or the
      // back-reference marker handled below.
      if (fieldvb.length == 1) {
        if (fieldvb[0] == quote_flag2[0]) {
          fieldv = classTypes.get(fieldHash);
        }
        if (fieldvb[0] == quote_flag[0]) {
          // back-reference: queue it at the end of the owner chain, resolved after reading
          Integer owHash = new Integer(readLength(sis));
          Data ow = new Data(obj, fieldName, owHash.intValue());
          // The chain is walked to its end so queued references stay in reading order; the walk
          // gets longer with each reference already queued.
          Data d = owner;
          while (true) {
            Data od = d.getParent();
            if (od == null) break;
            d = od;
          }
          d.setParent(ow);
          // The writer sent nothing more for a back-reference field, so the normal value read is
          // skipped.
          continue;
        }
      }
      Class fieldType = findClass(fieldv);
      // Object hash of the field value, under which it is registered for later back-references.
      Integer fieldOwner = new Integer(readLength(sis));
      Object fieldValue = null;
      // Same decoding as the top-level branches, but the value is assigned to the field instead of
      // being returned.
      if (fieldType.isArray()) {
        if (fieldType.equals(getClass("[B"))) {
          fieldValue = read(sis, readLength(sis));
        } else if (fieldType.equals(getClass("[S"))) {
          fieldValue = BitUtils.bytes2Shorts(read(sis, readLength(sis)));
        } else if (fieldType.equals(getClass("[I"))) {
          fieldValue = BitUtils.bytes2Ints(read(sis, readLength(sis)));
        } else if (fieldType.equals(getClass("[J"))) {
          fieldValue = BitUtils.bytes2Longs(read(sis, readLength(sis)));
        } else if (fieldType.equals(getClass("[F"))) {
          fieldValue = BitUtils.bytes2Floats(read(sis, readLength(sis)));
        } else if (fieldType.equals(getClass("[D"))) {
          fieldValue = BitUtils.bytes2Doubles(read(sis, readLength(sis)));
        } else if (fieldType.equals(getClass("[C"))) {
          fieldValue = BitUtils.bytes2Chars(read(sis, readLength(sis)));
        } else if (fieldType.equals(getClass("[Z"))) {
          fieldValue = BitUtils.bytes2Booleans(read(sis, readLength(sis)));
        } else if (fieldType.equals(getClass("[Ljava.lang.Byte;")))
        {
          byte[] array = read(sis, readLength(sis));
          Byte[] value = new Byte[array.length];
          for (int j = 0; j < array.length; j++) {
            value[j] = new Byte(array[j]);
          }

          fieldValue = value;
        } else if (fieldType.equals(
          getClass("[Ljava.lang.Short;")))
        {
          short[] array = BitUtils.bytes2Shorts(read(sis, readLength(sis)));
          Short[] value = new Short[array.length];
          for (int j = 0; j < array.length; j++) {
            value[j] = new Short(array[j]);
          }

          fieldValue = value;
        } else if (fieldType.equals(
          getClass("[Ljava.lang.Integer;")))
        {
          int[] array = BitUtils.bytes2Ints(read(sis, readLength(sis)));
          Integer[] value = new Integer[array.length];
          for (int j = 0; j < array.length; j++) {
            value[j] = new Integer(array[j]);
          }

          fieldValue = value;
        } else if (fieldType.equals(
          getClass("[Ljava.lang.Long;")))
        {
          long[] array = BitUtils.bytes2Longs(read(sis, readLength(sis)));
          Long[] value = new Long[array.length];
          for (int j = 0; j < array.length; j++) {
            value[j] = new Long(array[j]);
          }

          fieldValue = value;
        } else if (fieldType.equals(
          getClass("[Ljava.lang.Float;")))
        {
          float[] array = BitUtils.bytes2Floats(read(sis, readLength(sis)));
          Float[] value = new Float[array.length];
          for (int j = 0; j < array.length; j++) {
            value[j] = new Float(array[j]);
          }

          fieldValue = value;
        } else if (fieldType.equals(
          getClass("[Ljava.lang.Double;")))
        {
          double[] array = BitUtils.bytes2Doubles(read(sis, readLength(sis)));
          Double[] value = new Double[array.length];
          for (int j = 0; j < array.length; j++) {
            value[j] = new Double(array[j]);
          }

          fieldValue = value;
        } else if (fieldType.equals(
          getClass("[Ljava.lang.Character;")))
        {
          char[] array = BitUtils.bytes2Chars(read(sis, readLength(sis)));
          Character[] value = new Character[array.length];
          for (int j = 0; j < array.length; j++) {
            value[j] = new Character(array[j]);
          }

          fieldValue = value;
        } else if (fieldType.equals(
          getClass("[Ljava.lang.Boolean;")))
        {
          boolean[] array = BitUtils.bytes2Booleans(read(sis, readLength(sis)));
          Boolean[] value = new Boolean[array.length];
          for (int j = 0; j < array.length; j++) {
            value[j] = new Boolean(array[j]);
          }

          fieldValue = value;
        } else {
          // Object arrays are read by deObject using the field's array class name.
          fieldValue = deObject(fieldv, sis, classTypes, objOwners, 
            owner);
        }
      }
      else if (isPrimitive(fieldType)) {
        bs = read(sis, readLength(sis));
        if (fieldType.equals(getClass("java.lang.Integer")))
          fieldValue = new Integer(BitUtils.bytes2Int(bs));
        else if (fieldType.equals(getClass("java.lang.Character")))
          fieldValue = new Character(BitUtils.bytes2Char(bs));
        else if (fieldType.equals(getClass("java.lang.Short")))
          fieldValue = new Short(BitUtils.bytes2Short(bs));
        else if (fieldType.equals(getClass("java.lang.Long")))
          fieldValue = new Long(BitUtils.bytes2Long(bs));
        else if (fieldType.equals(getClass("java.lang.Float")))
          fieldValue = new Float(BitUtils.bytes2Float(bs));
        else if (fieldType.equals(getClass("java.lang.Double")))
          fieldValue = new Double(BitUtils.bytes2Double(bs));
        else if (fieldType.equals(getClass("java.lang.Byte")))
          fieldValue = new Byte(bs[0]);
        else if (fieldType.equals(getClass("java.lang.Boolean"))) {
          fieldValue = new Boolean(BitUtils.bytes2Boolean(bs));
        }
      }
      else if (fieldType.equals(getClass("java.lang.String"))) {
        byte[] b = read(sis, readLength(sis));
        fieldValue = new String(b, "utf-8");
      }
      else if (fieldType.equals(getClass("java.lang.Class"))) {
        byte[] b = read(sis, readLength(sis));
        fieldValue = findClass(new String(b, "utf-8"));
      } else if (fieldType.isEnum()) {
        bs = read(sis, readLength(sis));
        fieldValue = Enum.valueOf(fieldType, new String(bs, "utf-8"));
      } else {
        // A nested plain object carries a second header written by _serialize, which this
        // recursive call reads.
        fieldValue = _deserialize(sis, classTypes, objOwners, 
          owner);
      }

      // Registered under the field's object hash only if new; a later back-reference with this
      // hash receives this value.
      if (!objOwners.containsKey(fieldOwner)) {
        objOwners.put(fieldOwner, fieldValue);
      }
      // Assignment goes through FieldUtils by name; a failure is ignored, and since the value is
      // already consumed the stream stays aligned for the next field.
      try {
        FieldUtils.setField(obj, fieldName, fieldValue);
      }
      catch (Throwable e)
      {
      }
    }if (!objOwners.containsKey(objHash)) {
      // The object is registered only after its fields are read, which is why back-references to
      // an object still being read are held until deserialize finishes.
      objOwners.put(objHash, obj);
    }
    return (T)obj;
  }

  /**
   * Reads an array written by enObject's generic branch: element count, then for each element
   * either a zero length for null or a full header and payload. clazz is the array class name,
   * from which the element type is derived.
   */
  private static Object deObject(String clazz, InputStream sis, LinkedHashMap<Integer, String> classTypes, LinkedHashMap<Integer, Object> objOwners, Data owner)
    throws Throwable
  {
    int size = readLength(sis);
    // Example: "[Ljava.lang.String;" becomes "java.lang.String" by dropping "[L" and the
    // semicolon, "[[I" becomes "[I", and "[I" becomes "I", which the letter checks below map to
    // int.
    String t = clazz.startsWith("[L") ? clazz.substring(2).replace(";", "") : clazz.substring(1);

    Class<?> cls = null;
    if (t.equals("I")) cls = Integer.TYPE;
    else if (t.equals("B")) cls = Byte.TYPE;
    else if (t.equals("S")) cls = Short.TYPE;
    else if (t.equals("J")) cls = Long.TYPE;
    else if (t.equals("F")) cls = Float.TYPE;
    else if (t.equals("C")) cls = Character.TYPE;
    else if (t.equals("D")) cls = Double.TYPE;
    else if (t.equals("Z")) cls = Boolean.TYPE;
    else if (t.equals("V"))
      cls = Void.TYPE;
    else cls = findClass(t);

    // The array has the component type resolved above, so each element set below must be
    // assignable to it.
    Object array = Array.newInstance(cls, size);
    for (int j = 0; j < size; j++)
    {
      int len = readLength(sis);
      if (len == 0) {
        Array.set(array, j, null);
      } else {
        byte[] cb = read(sis, len);
        String c = new String(cb, "utf-8");
        // Class hash, recorded with the real name on first sight so later markers can resolve it.
        Integer classIndex = new Integer(readLength(sis));
        if (!classTypes.containsKey(classIndex)) {
          classTypes.put(classIndex, c);
        }
        if ((cb.length == 1) && (cb[0] == quote_flag2[0])) {
          c = classTypes.get(classIndex);
        }
        // element object hash, not used here
        readLength(sis);
        Class ic = findClass(c);
        Object obj = null;
        // A zero payload length leaves this element null.
        if (isPrimitive(ic)) {
          byte[] bs = null;
          len = readLength(sis);
          if (len > 0) {
            bs = read(sis, len);
            if (ic.equals(getClass("java.lang.Integer")))
              obj = new Integer(BitUtils.bytes2Int(bs));
            else if (ic.equals(getClass("java.lang.Character")))
              obj = new Character(BitUtils.bytes2Char(bs));
            else if (ic.equals(getClass("java.lang.Short")))
              obj = new Short(BitUtils.bytes2Short(bs));
            else if (ic.equals(getClass("java.lang.Long")))
              obj = new Long(BitUtils.bytes2Long(bs));
            else if (ic.equals(getClass("java.lang.Float")))
              obj = new Float(BitUtils.bytes2Float(bs));
            else if (ic.equals(getClass("java.lang.Double")))
              obj = new Double(BitUtils.bytes2Double(bs));
            else if (ic.equals(getClass("java.lang.Byte")))
              obj = new Byte(bs[0]);
            else if (ic.equals(getClass("java.lang.Boolean")))
              obj = new Boolean(BitUtils.bytes2Boolean(bs));
          }
        }
        else {
          byte[] bs;
          if (ic.equals(getClass("java.lang.String"))) {
            len = readLength(sis);
            if (len > 0) {
              bs = read(sis, len);
              obj = new String(bs, "utf-8");
            }
          } else if (ic.isArray()) {
            if (ic.equals(getClass("[B")))
              obj = read(sis, readLength(sis));
            else if (ic.equals(getClass("[S")))
              obj = BitUtils.bytes2Shorts(read(sis, readLength(sis)));
            else if (ic.equals(getClass("[I")))
              obj = BitUtils.bytes2Ints(read(sis, readLength(sis)));
            else if (ic.equals(getClass("[J")))
              obj = BitUtils.bytes2Longs(read(sis, readLength(sis)));
            else if (ic.equals(getClass("[F")))
              obj = BitUtils.bytes2Floats(read(sis, readLength(sis)));
            else if (ic.equals(getClass("[D")))
              obj = BitUtils.bytes2Doubles(read(sis, readLength(sis)));
            else if (ic.equals(getClass("[C")))
              obj = BitUtils.bytes2Chars(read(sis, readLength(sis)));
            else if (ic.equals(getClass("[Z"))) {
              obj = BitUtils.bytes2Booleans(read(sis, readLength(sis)));
            } else if (ic.equals(getClass("[Ljava.lang.Byte;")))
            {
              bs = read(sis, readLength(sis));
              Byte[] obj2 = new Byte[bs.length];
              for (int k = 0; k < bs.length; k++) {
                obj2[k] = new Byte(bs[k]);
              }

              obj = obj2;
            } else if (ic.equals(
              getClass("[Ljava.lang.Short;")))
            {
              short[] bs2 = BitUtils.bytes2Shorts(read(sis, readLength(sis)));
              Short[] obj2 = new Short[bs2.length];
              for (int k = 0; k < bs2.length; k++) {
                obj2[k] = new Short(bs2[k]);
              }

              obj = obj2;
            } else if (ic.equals(
              getClass("[Ljava.lang.Integer;")))
            {
              int[] bs2 = BitUtils.bytes2Ints(read(sis, readLength(sis)));
              Integer[] obj2 = new Integer[bs2.length];
              for (int k = 0; k < bs2.length; k++) {
                obj2[k] = new Integer(bs2[k]);
              }

              obj = obj2;
            } else if (ic.equals(
              getClass("[Ljava.lang.Long;")))
            {
              long[] bs2 = BitUtils.bytes2Longs(read(sis, readLength(sis)));
              Long[] obj2 = new Long[bs2.length];
              for (int k = 0; k < bs2.length; k++) {
                obj2[k] = new Long(bs2[k]);
              }

              obj = obj2;
            } else if (ic.equals(
              getClass("[Ljava.lang.Float;")))
            {
              float[] bs2 = BitUtils.bytes2Floats(read(sis, readLength(sis)));
              Float[] obj2 = new Float[bs2.length];
              for (int k = 0; k < bs2.length; k++) {
                obj2[k] = new Float(bs2[k]);
              }

              obj = obj2;
            } else if (ic.equals(
              getClass("[Ljava.lang.Double;")))
            {
              double[] bs2 = BitUtils.bytes2Doubles(read(sis, readLength(sis)));
              Double[] obj2 = new Double[bs2.length];
              for (int k = 0; k < bs2.length; k++) {
                obj2[k] = new Double(bs2[k]);
              }

              obj = obj2;
            } else if (ic.equals(
              getClass("[Ljava.lang.Character;")))
            {
              char[] bs2 = BitUtils.bytes2Chars(read(sis, readLength(sis)));
              Character[] obj2 = new Character[bs2.length];
              for (int k = 0; k < bs2.length; k++) {
                obj2[k] = new Character(bs2[k]);
              }

              obj = obj2;
            } else if (ic.equals(
              getClass("[Ljava.lang.Boolean;")))
            {
              boolean[] bs2 = BitUtils.bytes2Booleans(read(sis, readLength(sis)));
              Boolean[] obj2 = new Boolean[bs2.length];
              for (int k = 0; k < bs2.length; k++) {
                obj2[k] = new Boolean(bs2[k]);
              }

              obj = obj2;
            } else {
              // A nested object array recurses with its own class name to read the inner count and
              // elements.
              obj = deObject(c, sis, classTypes, objOwners, owner);
            }
          } else if (ic.equals(getClass("java.lang.Class"))) {
            bs = read(sis, readLength(sis));
            obj = findClass(new String(bs, "utf-8"));
          } else if (ic.isEnum()) {
            bs = read(sis, readLength(sis));
            obj = Enum.valueOf(ic, new String(bs, "utf-8"));
          } else {
            // Plain object elements carry a second header from _serialize, read by this call;
            // back-references inside them are queued on the same owner chain.
            obj = _deserialize(sis, classTypes, objOwners, owner);
          }
        }
        Array.set(array, j, obj);
      }
    }return array;
  }

  /**
   * Resolves a class name: cached result first, then the primitive names and void for names
   * without a dot, then Class.forName, then each registered loader in order. A successful lookup
   * is cached in ClassList; a failure throws a Throwable naming the class.
   */
  private static Class<?> findClass(String name) throws Throwable {
    if (ClassList.containsKey(name)) {
      return ClassList.get(name);
    }
    Class cls = null;
    // A dotless name that is not a primitive name, such as an array descriptor, still goes on to
    // Class.forName.
    if (!name.contains(".")) {
      String type = name;
      if (type.equals("int"))
        cls = Integer.TYPE;
      else if (type.equals("long"))
        cls = Long.TYPE;
      else if (type.equals("short"))
        cls = Short.TYPE;
      else if (type.equals("byte"))
        cls = Byte.TYPE;
      else if (type.equals("char"))
        cls = Character.TYPE;
      else if (type.equals("float"))
        cls = Float.TYPE;
      else if (type.equals("double"))
        cls = Double.TYPE;
      else if (type.equals("boolean"))
        cls = Boolean.TYPE;
      else if (type.equals("void")) {
        cls = Void.TYPE;
      }
    }
    if (cls == null) {
      try {
        // Failures are swallowed here so the registered loaders get their turn.
        cls = Class.forName(name);
      }
      catch (Throwable e)
      {
      }
    }
    if (cls == null) {
      for (ClassLoader loader : loaders) {
        try {
          cls = loader.loadClass(name);
        }
        catch (Throwable e)
        {
        }
        if (cls != null)
          break;
      }
    }
    if (cls != null) {
      ClassList.put(name, cls);
      return cls;
    }
    throw new Throwable(String.format("No Class '%s' Is Find.", name));
  }

  /**
   * Looks up JDK classes and array descriptors with Class.forName; a ClassNotFoundException
   * becomes an unchecked NoClassDefFoundError, which lets static field initializers call this
   * without a throws clause.
   */
  private static Class getClass(String classname)
  {
    Class value = null;
    try {
      value = Class.forName(classname);
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
    return value;
  }

  public static void addClassLoader(ClassLoader loader) {
    // Null and duplicate loaders are ignored, so each loader is tried at most once per lookup.
    if ((loader == null) || (loaders.contains(loader))) return;

    loaders.add(loader);
  }

  public static void removeClassLoader(ClassLoader loader) {
    loaders.remove(loader);
  }
  public static void clearClassLoader() {
    loaders.clear();
  }
  /**
   * Returns the shared list itself, so changes made through it change which loaders findClass
   * tries.
   */
  public static LinkedList<ClassLoader> getClassLoaders() {
    return loaders;
  }

  /**
   * True for the eight wrapper classes in classs and for the primitive types themselves; String is
   * handled separately.
   */
  private static boolean isPrimitive(Class cls) {
    boolean flag = false;
    for (int i = 0; i < classs.length; i++) {
      if (classs[i].equals(cls)) {
        flag = true;
        break;
      }
    }
    return (flag) || (cls.isPrimitive());
  }

  /**
   * Reads up to len bytes, looping because InputStream.read may return fewer than asked. Returns
   * null if nothing can be read at all, and a shorter array if the stream ends partway.
   */
  private static byte[] read(InputStream sis, int len) throws Throwable {
    byte[] value = new byte[len];
    int readlen = sis.read(value);
    if (readlen == -1) return null;

    while (readlen < len) {
      int rl = sis.read(value, readlen, len - readlen);
      if (rl == -1) break;
      readlen += rl;
    }

    if (readlen < len) {
      byte[] v = new byte[readlen];
      System.arraycopy(value, 0, v, 0, readlen);
      value = v;
    }

    return value;
  }

  /**
   * Reads a length or hash through BitUtils; end of stream gives 0, which _deserialize treats as
   * null.
   */
  private static int readLength(InputStream sis) throws Throwable {
    byte[] src = read(sis, 4);
    if (src == null) return 0;
    return byteToInt(src);
  }

  /**
   * Reads Unsafe's theUnsafe static field and calls allocateInstance through reflection, which
   * creates an instance without running any constructor, so classes without a no-argument
   * constructor can be rebuilt.
   */
  private static Object ClassToObject(Class cls) throws Throwable
  {
    Class unsafe = findClass("sun.misc.Unsafe");

    Object obj = FieldUtils.getStaticField(unsafe, "theUnsafe");
    return MethodUtils.callMethod(obj, "allocateInstance", new Class[] { getClass("java.lang.Class") }, new Object[] { cls });
  }

  /**
   * Derives an id from the identity hash and the class name hash, then moves up by one while the
   * slot belongs to another object. Example: if 100 is held by a different object and 101 is free,
   * this object gets 101, and a later call for it probes 100, then stops at its own slot 101.
   */
  private static int getObjectHash(Object obj, LinkedHashMap<Integer, Object> objIds) throws Throwable {
    int hash = System.identityHashCode(obj) ^ obj
      .getClass().getName().hashCode();
    // two objects can share that value: the later one takes the next number no other object holds
    while ((objIds.containsKey(new Integer(hash))) && (objIds.get(new Integer(hash)) != obj)) hash++;
    objIds.put(new Integer(hash), obj);
    return hash;
  }

  private static int byteToInt(byte[] src) {
    return BitUtils.bytes2Int(src);
  }

  private static byte[] intToByte(int src) {
    return BitUtils.int2Bytes(src);
  }

  // XORs every byte with a value derived from the password; applying it twice restores the data
  private static void endeData(byte[] data, String password) throws UnsupportedEncodingException {
    // A null or empty password leaves data unchanged, which is how the password-less paths pass
    // through MInputStream and MOutputStream.
    if ((password == null) || (password.isEmpty())) return;

    byte[] pass = password.getBytes("utf-8");
    // The key is the sum of each password byte ORed with its index, and only its low 8 bits affect
    // the XOR. Example: "ab" gives (97|0)+(98|1) = 97+99 = 196; non-ASCII characters give negative
    // bytes, which are summed as they are.
    int passB = 0;
    int passFlag = 0;
    for (int i = 0; i < pass.length; i++) {
      passB += pass[i] | passFlag++;
    }
    // Every byte gets the same key, so encoding a buffer in pieces gives the same result as
    // encoding it whole; this is what lets the stream wrappers work chunk by chunk.
    for (int i = 0; i < data.length; i++)
      data[i] = (byte)(data[i] ^ passB);
  }

  /**
   * Collects declared and public fields of the class and of each superclass, stopping before
   * Object, and skips any Field already in the list; static fields are included and filtered out
   * by the caller.
   */
  private static LinkedList<Field> getFields(Object obj)
  {
    Class cls = obj.getClass();
    LinkedList ofields = new LinkedList();
    // A bare Object has no fields to write.
    if (cls.equals(getClass("java.lang.Object")))
      return ofields;

    for (Field field : cls.getDeclaredFields()) {
      if (!ofields.contains(field)) {
        ofields.add(field);
      }
    }
    for (Field field : cls.getFields()) {
      if (!ofields.contains(field)) {
        ofields.add(field);
      }
    }
    // Climbs the superclasses so their private fields, which getFields does not return, are picked
    // up as well; the contains checks keep public inherited fields from being added twice.
    Class parent = cls;
    while (((parent = parent.getSuperclass()) != null) && 
      (!parent.equals(cls)) && (
      (!parent.equals(getClass("java.lang.Object")))))
    {
      cls = parent;
      for (Field field : cls.getDeclaredFields()) {
        if (!ofields.contains(field)) {
          ofields.add(field);
        }
      }
      for (Field field : cls.getFields()) {
        if (!ofields.contains(field)) {
          ofields.add(field);
        }
      }
    }

    return ofields;
  }

  /**
   * Holds a non-null field value with the field it came from, and caches the UTF-8 name and its
   * length prefix that _serialize writes before the value.
   */
  private static class BugField
  {
    private Object thisobj;
    private Field field;
    private Object fieldobj;
    private byte[] length;
    private byte[] bytes;

    public BugField(Object thisobj, Field field, Object fieldobj)
    {
      this.thisobj = thisobj;
      this.field = field;
      this.fieldobj = fieldobj;
    }

    public Object getThisobj() {
      return this.thisobj;
    }

    public Field getField() {
      return this.field;
    }

    public Object getFieldobj() {
      return this.fieldobj;
    }

    /**
     * Built from getBytes on first use, so the prefix always matches the name bytes written after
     * it.
     */
    public byte[] getLength() throws Throwable {
      if (this.length == null) {
        this.length = BugSerialize.intToByte(getBytes().length);
      }
      return this.length;
    }

    public byte[] getBytes() throws Throwable {
      if (this.bytes == null) {
        this.bytes = getField().getName().getBytes("utf-8");
      }
      return this.bytes;
    }
  }

  /**
   * Node of the back-reference chain kept by the reader: the object owning a field, the field name
   * and the hash of the value to put there. parent points to the node queued after this one, so
   * the chain runs from the head created in deserialize to the newest reference.
   */
  private static class Data
  {
    private Object object;
    private String name;
    private int hash;
    private BugSerialize.Data parent;

    public Data(Object object, String name, int hash)
    {
      this(object, name, hash, null);
    }

    public Data(Object object, String name, int hash, Data parent) {
      this.object = object;
      this.name = name;
      this.hash = hash;
      this.parent = parent;
    }

    public void setObject(Object object) {
      this.object = object;
    }
    public Object getObject() {
      return this.object;
    }
    public void setName(String name) {
      this.name = name;
    }
    public String getName() {
      return this.name;
    }
    public void setHash(int hash) {
      this.hash = hash;
    }
    public int getHash() {
      return this.hash;
    }
    public void setParent(Data parent) {
      this.parent = parent;
    }
    public Data getParent() {
      return this.parent;
    }

    /**
     * Two nodes are equal when their hashes match, whatever their object or field name.
     */
    public boolean equals(Object obj) {
      if ((obj == null) || (!(obj instanceof Data))) return false;
      return ((Data)obj).getHash() == getHash();
    }
  }

  /**
   * Input wrapper that XORs each byte read with the password key, the inverse of MOutputStream;
   * mark, reset, skip and available go straight to the wrapped stream.
   */
  private static class MInputStream extends InputStream
  {
    private InputStream input;
    private String key;

    public MInputStream(InputStream input, String key)
    {
      this.input = input;
      this.key = key;
    }

    /**
     * -1 is passed through untouched so end of stream is not turned into a data byte; the result
     * is masked to 0..255 as InputStream.read requires.
     */
    public int read() throws IOException
    {
      int a = this.input.read();
      byte[] b = new byte[1];
      if (a == -1) return a;
      b[0] = (byte)a;
      BugSerialize.endeData(b, this.key);
      a = b[0] & 0xFF;
      return a;
    }

    public int read(byte[] pack) throws IOException
    {
      int a = this.input.read(pack);
      BugSerialize.endeData(pack, this.key);
      return a;
    }

    /**
     * Only the bytes actually read are decoded; they are copied out because endeData works on a
     * whole array, and a return of -1 or 0 leaves the buffer alone.
     */
    public int read(byte[] pack, int offset, int length) throws IOException
    {
      int a = this.input.read(pack, offset, length);
      if (a > 0) {
        byte[] b = new byte[a];
        System.arraycopy(pack, offset, b, 0, a);
        BugSerialize.endeData(b, this.key);
        System.arraycopy(b, 0, pack, offset, a);
      }
      return a;
    }

    public void reset() throws IOException {
      this.input.reset();
    }
    public long skip(long n) throws IOException {
      return this.input.skip(n);
    }
    public boolean markSupported() {
      return this.input.markSupported();
    }
    public void mark(int readlimit) {
      this.input.mark(readlimit);
    }
    public int available() throws IOException {
      return this.input.available();
    }
    public void close() throws IOException {
      this.input.close();
    }
  }

  /**
   * Output wrapper that XORs each byte with the password key before passing it on; a null or empty
   * key writes bytes unchanged.
   */
  private static class MOutputStream extends OutputStream
  {
    private OutputStream output;
    private String key;

    public MOutputStream(OutputStream output, String key)
    {
      this.output = output;
      this.key = key;
    }

    /**
     * Only the low 8 bits of b are encoded and written, as OutputStream.write(int) specifies.
     */
    public void write(int b) throws IOException
    {
      byte[] a = new byte[1];
      a[0] = (byte)b;
      BugSerialize.endeData(a, this.key);
      this.output.write(a[0] & 0xFF);
    }

    public void write(byte[] a) throws IOException
    {
      BugSerialize.endeData(a, this.key);
      this.output.write(a);
    }

    /**
     * The slice is copied first so only the requested range is encoded and the caller's array is
     * left as it was.
     */
    public void write(byte[] a, int start, int length) throws IOException
    {
      byte[] b = new byte[length];
      System.arraycopy(a, start, b, 0, length);
      BugSerialize.endeData(b, this.key);
      this.output.write(b);
    }

    /**
     * Flush and close go to the wrapped stream, since nothing is buffered here.
     */
    public void flush() throws IOException {
      this.output.flush();
    }
    public void close() throws IOException {
      this.output.close();
    }
  }
}
