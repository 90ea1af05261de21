/*
 * Converts Java objects to JSON text with org.json by reflecting over maps, collections, arrays
 * and the non-static fields of a class and its superclasses, and rebuilds objects from JSON text
 * using declared field types and generic arguments. toJson hands its input to _toJSONArray or
 * _toJSONObject, which call each other for nested values. fromJson hands its input to
 * _fromJsonObject or _fromJsonArray, which also recurse into each other and use toNumberType to
 * fit numbers to the target type. formatJson re-indents JSON text on its own, using a stack of
 * already copied characters to tell escaped quotes from real ones. All methods are static and
 * share no state.
 */
package com.zaltelio.utils;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON 与 java 对象之间的相互转换，以及 JSON 字符串的格式化。
 * <p>此类需要 'org.json:json' 的依赖。</p>
 */
public class JSONUtils {

  /**
   * 将指定的 object 对象 转换为 json string
   *
   * @param object
   * @return object to json string
   */
  public static String toJson(Object object) throws Throwable {
    // A null input throws rather than producing the text "null".
    if(object == null){
      throw new Throwable("Object Is Null.");
    }
    // Collections and arrays become a JSON array. Everything else, Maps included, goes through
    // _toJSONObject.
    if(Collection.class.isAssignableFrom(object.getClass()) || object.getClass().isArray()){
      return _toJSONArray(object).toString();
    }
    // A number or an enum constant alone is written as a JSON number or string.
    if(object instanceof Number || object instanceof Enum){
      return object instanceof Enum ? JSONObject.quote(((Enum) object).name()) : JSONObject.numberToString((Number) object);
    }
    return _toJSONObject(object).toString();
  }
  
  /**
   * Map keys that are not Strings, and entries or fields whose value is null, are left out. For
   * example, a map {"a":1, 2:"b", "c":null} becomes {"a":1}.
   */
  private static JSONObject _toJSONObject(Object object) throws Throwable {
    JSONObject jsonObject = new JSONObject();
    if(Map.class.isAssignableFrom(object.getClass())){
      Map map = (Map) object;
      for(Object key_ : map.keySet()){
        if(key_ instanceof String){
          Object value_ = map.get(key_);
          if(value_ == null){
            continue;
          }
          // Boxed primitives, numbers, enum constants and Strings go in as they are. Any other value
          // is converted recursively, depending on whether it is list-like or object-like.
          if(!isPrimitive(value_.getClass()) && !(value_ instanceof String) && !(value_ instanceof Number) && !(value_ instanceof Enum)){
            if(Collection.class.isAssignableFrom(value_.getClass()) || value_.getClass().isArray()){
              jsonObject.put((String) key_, _toJSONArray(value_));
            } else {
              jsonObject.put((String) key_, _toJSONObject(value_));
            }
          } else {
            jsonObject.put((String) key_, value_);
          }
        }
      }
    } else {
      ArrayList<Field> allFields = getFields(object);
      for (Field field : allFields) {
        // Static fields are skipped, so constants from the class or its interfaces never appear in
        // the output.
        if(Modifier.isStatic(field.getModifiers())){
          continue;
        }
        Object value = FieldUtils.getField(object, field.getName());
        if(value == null){
          continue;
        }
        // The decision below uses the runtime class of the value, so a field declared as Object that
        // holds an Integer is written as a number.
        Class<?> valueClass = value.getClass();
        if(isPrimitive(valueClass) || valueClass.equals(String.class) || value instanceof Number || value instanceof Enum){
          jsonObject.put(field.getName(),value);
        } else {
          // A Map-valued field is expanded with the same rules as the top-level Map branch, and
          // the result is nested under the field's name.
          if(Map.class.isAssignableFrom(valueClass)){
            Map map = (Map)value;
            JSONObject _jsonObject = new JSONObject();
            for(Object key_ : map.keySet()){
              if(key_ instanceof String){
                Object value_ = map.get(key_);
                if(value_ == null){
                  continue;
                }
                if(!isPrimitive(value_.getClass()) && !(value_ instanceof String) && !(value_ instanceof Number) && !(value_ instanceof Enum)){
                  if(Collection.class.isAssignableFrom(value_.getClass()) || value_.getClass().isArray()){
                    _jsonObject.put((String)key_, _toJSONArray(value_));
                  } else {
                    _jsonObject.put((String) key_, _toJSONObject(value_));
                  }
                } else {
                  _jsonObject.put((String) key_, value_);
                }
              }
            }
            jsonObject.put(field.getName(), _jsonObject);
          } else {
            if(Collection.class.isAssignableFrom(valueClass) || valueClass.isArray()){
              jsonObject.put(field.getName(),_toJSONArray(value));
            } else {
              jsonObject.put(field.getName(), _toJSONObject(value));
            }
          }
        }
      }
    }
    return jsonObject;
  }
  
  /**
   * Null elements are skipped, and n counts only the elements actually written, so the indices
   * stay contiguous: a list [1, null, 2] becomes [1,2], written at positions 0 and 1.
   */
  private static JSONArray _toJSONArray(Object object) throws Throwable {
    JSONArray jsonArray = new JSONArray();
    // Only a Collection or a Java array produces elements. Any other input yields an empty JSONArray.
    if(object instanceof Collection){
      int n = 0;
      for(Object obj : (Collection<?>) object){
        if(obj != null){
          if(isPrimitive(obj.getClass()) || obj instanceof String || obj instanceof Number || obj instanceof Enum){
            jsonArray.put(n++,obj);
          } else {
            if(Collection.class.isAssignableFrom(obj.getClass()) || obj.getClass().isArray()){
              jsonArray.put(n++,_toJSONArray(obj));
            } else {
              jsonArray.put(n++, _toJSONObject(obj));
            }
          }
        }
      }
    } else if(object.getClass().isArray()){
      // Array.get boxes elements of primitive arrays, so an int[]{1, 2} is written as [1,2]
      // through the boxed-primitive branch.
      int n = 0;
      int length = Array.getLength(object);
      for(int i = 0;i < length;i++){
        Object obj = Array.get(object,i);
        if(obj != null) {
          if (isPrimitive(obj.getClass()) || obj instanceof String || obj instanceof Number || obj instanceof Enum) {
            jsonArray.put(n++, obj);
          } else {
            if (Collection.class.isAssignableFrom(obj.getClass()) || obj.getClass().isArray()) {
              jsonArray.put(n++, _toJSONArray(obj));
            } else {
              jsonArray.put(n++, _toJSONObject(obj));
            }
          }
        }
      }
    }
    return jsonArray;
  }
  
  /**
   * 将json字符串还原为指定类型
   *
   * @param <T>
   * @param jsonStr
   * @param clazz
   * @return json string to pojo
   */
  public static <T> T fromJson(String jsonStr, Class<?> clazz) throws Throwable {
    // An empty or null string and a null target class are rejected before any parsing.
    if(jsonStr == null || jsonStr.isEmpty()){
      throw new Throwable("Not Is Json String.");
    }
    if(clazz == null){
      throw new Throwable("Class Is Null.");
    }
    // Surrounding whitespace is allowed, and the choice of object or array rests only on the first
    // and last characters.
    jsonStr = jsonStr.trim();
    if(jsonStr.startsWith("{") && jsonStr.endsWith("}")){
      return (T) _fromJsonObject(new JSONObject(jsonStr), clazz);
    }
    if(jsonStr.startsWith("[") && jsonStr.endsWith("]")) {
      // Depth 0 makes a top-level array come back as a Java array whose element type is clazz. For
      // example, "[1,2]" with Integer.class gives Integer[]{1, 2}, and with int.class it gives an
      // int[].
      return _fromJsonArray(new JSONArray(jsonStr), clazz, 0, clazz);
    }
    throw new Throwable("Not Is Json String.");
  }
  
  /**
   * 还原json元素
   *
   * @param json
   * @param clazz
   */
  private static <T> T _fromJsonObject(JSONObject json, Class<? extends T> clazz) throws Throwable {
    // In the Map branch, the map is created from clazz through ConstructorUtils. A value that is
    // neither a JSONObject, a JSONArray, a String nor a boxed primitive, such as JSON null or a
    // big number, is not put into the map.
    if(Map.class.isAssignableFrom(clazz)) {
      Map map = (Map) ConstructorUtils.callConstructor(clazz, null, new Object[]{null});
      Iterator iterator = json.keys();
      while (iterator.hasNext()) {
        String key_ = (String) iterator.next();
        Object value_ = json.get(key_);
        Class<?> valueClazz_ = value_.getClass();
        // Nested objects in a Map, also inside nested arrays, are rebuilt as Maps, since a Map field
        // carries no element type here.
        if (!isPrimitive(valueClazz_) && !valueClazz_.equals(String.class)) {
          if (value_ instanceof JSONObject) {
            map.put(key_, _fromJsonObject((JSONObject) value_, Map.class));
          } else if (value_ instanceof JSONArray) {
            // Depth 1 turns the nested array into an ArrayList whose object elements become Maps.
            map.put(key_, _fromJsonArray((JSONArray) value_, Map.class, 1, valueClazz_));
          }
        } else {
          map.put(key_, value_);
        }
      }
      return (T) map;
    } else {
      // The instance comes from ClassToObject, so no constructor or field initializer runs. Fields
      // that are absent from the JSON keep their zero values: null, 0 or false.
      ArrayList<Field> fields = getFields(clazz);
      Object obj = ClassToObject(clazz);
      for (Field field : fields) {
        if (Modifier.isStatic(field.getModifiers())) {
          continue;
        }
        // isNull is true both for a missing key and for a JSON null, so both leave the field
        // untouched.
        if (json.isNull(field.getName())) {
          continue;
        }
        Class valueClazz = field.getType();
        if (!isPrimitive(valueClazz) && !valueClazz.equals(String.class)) {
          if (Map.class.isAssignableFrom(valueClazz)) {
            JSONObject jsonObject = json.getJSONObject(field.getName());
            Map map = (Map) ConstructorUtils.callConstructor(valueClazz, null, new Object[]{null});
            Iterator iterator = jsonObject.keys();
            while (iterator.hasNext()) {
              String key_ = (String) iterator.next();
              Object value_ = jsonObject.get(key_);
              Class<?> valueClazz_ = value_.getClass();
              if (!isPrimitive(valueClazz_) && !valueClazz_.equals(String.class)) {
                if (value_ instanceof JSONObject) {
                  map.put(key_, _fromJsonObject((JSONObject) value_, Map.class));
                } else if (value_ instanceof JSONArray) {
                  map.put(key_, _fromJsonArray((JSONArray) value_, Map.class, 1, valueClazz_));
                }
              } else {
                map.put(key_, value_);
              }
            }
            FieldUtils.setField(obj, field.getName(), map);
          } else {
            if (List.class.isAssignableFrom(valueClazz)) {
              // Only the first generic argument of the List field steers how its elements are
              // rebuilt.
              JSONArray jsonArray = json.getJSONArray(field.getName());
              Type type_ = field.getGenericType();
              ParameterizedType pty = (ParameterizedType) type_;
              Class<?> agClass = null;
              Class<?> typeClass = null;
              // Only the first type argument is read. For a nested parameterized element type, its
              // raw class and its first argument class are taken.
              Type argType = pty.getActualTypeArguments()[0];
              if(argType instanceof ParameterizedType){
                agClass = (Class<?>) ((ParameterizedType) argType).getActualTypeArguments()[0];
                typeClass = (Class<?>) ((ParameterizedType) argType).getRawType();
              } else if (argType instanceof Class){
                typeClass = (Class<?>) argType;
              }
              if (Map.class.isAssignableFrom(typeClass) || List.class.isAssignableFrom(valueClazz) || typeClass.isArray()) {
                // Depth 1 always yields an ArrayList, whatever List type the field declares.
                FieldUtils.setField(obj, field.getName(), _fromJsonArray(jsonArray, typeClass, 1, agClass));
              } else {
                List list = (List) ConstructorUtils.callConstructor(valueClazz, null, new Object[]{null});
                for (int j = 0; j < jsonArray.length(); j++) {
                  try {
                    Object value_ = jsonArray.get(j);
                    if (!isPrimitive(value_.getClass()) && !value_.getClass().equals(String.class)) {
                      if (value_ instanceof JSONObject) {
                        list.add(_fromJsonObject((JSONObject) value_, valueClazz));
                      } else if (value_ instanceof JSONArray) {
                        list.add(_fromJsonArray((JSONArray) value_, valueClazz, 1, typeClass));
                      }
                    } else {
                      list.add(value_);
                    }
                  } catch (Throwable e) {
                    continue;
                  }
                }
                FieldUtils.setField(obj, field.getName(), list);
              }
            } else if (valueClazz.isArray()) {
              // For an array field, the component type decides the path. Maps, Lists and nested
              // arrays go through _fromJsonArray, and any other type is filled element by element
              // here.
              JSONArray jsonArray = json.getJSONArray(field.getName());
              Class<?> typeClass = valueClazz.getComponentType();
              if (Map.class.isAssignableFrom(typeClass) || List.class.isAssignableFrom(typeClass) || typeClass.isArray()) {
                FieldUtils.setField(obj, field.getName(), _fromJsonArray(jsonArray, typeClass, 0, typeClass));
              } else {
                // The array has the full JSON length, so an element that fails in the catch below
                // leaves its slot at the default value.
                Object array = Array.newInstance(typeClass, jsonArray.length());
                for (int j = 0; j < jsonArray.length(); j++) {
                  try {
                    Object value_ = jsonArray.get(j);
                    if (!isPrimitive(value_.getClass()) && !value_.getClass().equals(String.class)) {
                      if (value_ instanceof JSONObject) {
                        Array.set(array, j, _fromJsonObject((JSONObject) value_, typeClass));
                      } else if (value_ instanceof JSONArray) {
                        Array.set(array, j, _fromJsonArray((JSONArray) value_, typeClass, 0, value_.getClass()));
                      }
                    } else {
                      // Numbers are narrowed to the component type. For example, an Integer 3
                      // stored into a long[] becomes 3L.
                      Array.set(array, j, toNumberType(value_, typeClass));
                    }
                  } catch (Throwable e) {
                    continue;
                  }
                }
                FieldUtils.setField(obj, field.getName(), array);
              }
            } else {
              // Any other field type is treated as a nested object. If the JSON value there is not
              // an object, the org.json exception from getJSONObject propagates out of fromJson.
              FieldUtils.setField(obj, field.getName(), _fromJsonObject(json.getJSONObject(field.getName()), valueClazz));
            }
          }
        } else {
          // Primitive and String fields receive the value from org.json, a number converted to the
          // field's number type.
          FieldUtils.setField(obj, field.getName(), toNumberType(json.get(field.getName()), valueClazz));
        }
      }
      return (T) obj;
    }
  }
  
  /**
   * 还原json数组
   *
   * @param json
   * @param valueClazz
   * @param depth 0 还原为数组，1 还原为 ArrayList
   */
  private static <T> T _fromJsonArray(JSONArray json, Class<?> valueClazz, int depth, Class<?> jsonArrayClazz) throws Throwable {
    // At depth 0 the result is a Java array of json.length() slots. A failing element leaves its
    // slot at null or zero instead of shortening the array.
    if(depth == 0) {
      // A nested array is built with the component type of valueClazz, when valueClazz is an array.
      Object array = Array.newInstance(valueClazz, json.length());
      for (int j = 0; j < json.length(); j++) {
        try {
          Object value_ = json.get(j);
          if (!isPrimitive(value_.getClass()) && !value_.getClass().equals(String.class)) {
            if (value_ instanceof JSONObject) {
              Array.set(array, j, _fromJsonObject((JSONObject) value_, valueClazz));
            } else if (value_ instanceof JSONArray) {
              Array.set(array, j, _fromJsonArray((JSONArray) value_, valueClazz.isArray() ? valueClazz.getComponentType() : valueClazz, 0, jsonArrayClazz));
            }
          } else {
            Array.set(array, j, toNumberType(value_, valueClazz));
          }
        } catch (Throwable e) {
          continue;
        }
      }
      return (T) array;
    } else if(depth == 1) {
      ArrayList list = new ArrayList();
      for (int j = 0; j < json.length(); j++) {
        try {
          Object value_ = json.get(j);
          if (!isPrimitive(value_.getClass()) && !value_.getClass().equals(String.class)) {
            if (value_ instanceof JSONObject) {
              list.add(_fromJsonObject((JSONObject) value_, valueClazz));
            } else if (value_ instanceof JSONArray) {
              list.add(_fromJsonArray((JSONArray) value_, valueClazz, 1, jsonArrayClazz));
            }
          } else {
            list.add(toNumberType(value_, valueClazz));
          }
        } catch (Throwable e) {
          continue;
        }
      }
      return (T) list;
    }
    // Any depth other than 0 or 1 produces null.
    return null;
  }
  
  /**
   * org.json reads a number as Integer, Long, Double or a big number. For a primitive or boxed
   * type it is converted to that type, so 3 fits a Long or a short; any other value is returned as
   * it is.
   */
  private static Object toNumberType(Object value, Class<?> type) {
    // A value is returned unchanged if it is not a Number, already fits the type, or the type is
    // not primitive or boxed. For example, Integer 3 with type Integer.class returns as it is, and
    // a String returns as it is for any type.
    if (!(value instanceof Number) || type.isInstance(value) || !isPrimitive(type)) {
      return value;
    }
    // Each wrapper class holds its primitive class in the static TYPE field, so Long.class maps to
    // long.class.
    Class<?> primitive = type.isPrimitive() ? type : (Class<?>) FieldUtils.getStaticField(type, "TYPE");
    // The primitive name plus "Value" gives the converter method. For long.class this is
    // "longValue", which turns Integer 3 into 3L.
    return MethodUtils.callMethod(value, primitive.getName() + "Value", null, null);
  }
  
  /**
   * 通过 Unsafe 创建实例，不调用构造方法
   *
   * @param clazz
   * @param <T>
   * @throws Throwable
   */
  private static <T> T ClassToObject(Class<? extends T> clazz) throws Throwable {
    // theUnsafe is the static instance of sun.misc.Unsafe. allocateInstance returns an object with
    // zeroed fields and skips every constructor.
    Object obj = FieldUtils.getStaticField(Class.forName("sun.misc.Unsafe"),"theUnsafe");
    return (T) MethodUtils.callMethod(obj,"allocateInstance",new Class[]{Class.class},new Object[]{clazz});
  }
  
  /**
   * get Field list
   *
   * @param object
   */
  private static ArrayList<Field> getFields(Object object) {
    return getFields(object.getClass());
  }
  
  /**
   * get Field list
   *
   * @param clazz
   */
  private static ArrayList<Field> getFields(Class<?> clazz) {
    // Fields are collected in this order: the class's own declared fields, its public fields
    // (including inherited and interface ones), then the declared and public fields of each
    // superclass up to but not including Object. The contains checks drop repeats, because Field
    // equality compares the declaring class, the name and the type.
    ArrayList<Field> allFields = new ArrayList<>();
    if (clazz.equals(Object.class)) {
      return allFields;
    }
    Field[] fields = clazz.getDeclaredFields();
    for (int m = 0; m < fields.length; m++) {
      Field field = fields[m];
      if (!allFields.contains(field)) {
        allFields.add(field);
      }
    }
    Field[] fields_ = clazz.getFields();
    for (int i = 0; i < fields_.length; i++) {
      Field field = fields_[i];
      if (!allFields.contains(field)) {
        allFields.add(field);
      }
    }
    Class temp = clazz;
    while (true) {
      Class superClass = temp.getSuperclass();
      // The walk stops at Object or when there is no superclass, as for interfaces and primitive
      // types.
      if (superClass == null || superClass.equals(temp) || superClass.equals(Object.class)) {
        break;
      }
      temp = superClass;
      Field[] fields_temp = temp.getDeclaredFields();
      for (int n = 0; n < fields_temp.length; n++) {
        Field field = fields_temp[n];
        if (!allFields.contains(field)) {
          allFields.add(field);
        }
      }
      Field[] fields_temp_ = temp.getFields();
      for (int h = 0; h < fields_temp_.length; h++) {
        Field field = fields_temp_[h];
        if (!allFields.contains(field)) {
          allFields.add(field);
        }
      }
    }
    return allFields;
  }
  
  /**
   * 是否为基本类型或其包装类型
   *
   * @param obj
   */
  private static boolean isPrimitive(Class obj) {
    // The result is true for the eight wrapper classes and for every primitive class, void.class
    // included. String and big number classes give false.
    boolean x = false;
    Class[] obTypes = {Short.class, Byte.class, Character.class, Integer.class, Long.class, Float.class, Double.class, Boolean.class};
    for (Class ob : obTypes) {
      if (ob.equals(obj)) {
        x = true;
        break;
      }
    }
    return x ? true : obj.isPrimitive();
  }
  
  /**
   * 将json字符串，格式化为json树，树叉为两个空格
   *
   * @param jsonStr
   * @return formatted json string
   */
  public static String formatJson(String jsonStr) {
    // A null or empty input is returned unchanged.
    if (jsonStr == null || jsonStr.isEmpty()) {
      return jsonStr;
    }
    try {
      // The first character that is neither whitespace nor a BOM decides the path. For { or [, the
      // text is reparsed by org.json into compact form, so old line breaks and spaces do not add
      // to the new indentation. Any other first character leaves the text as it is. A parse
      // failure returns the text as it stands at that point, without formatting.
      for (int i = 0; i < jsonStr.length(); i++) {
        String step = jsonStr.substring(i, i + 1);
        if (step.equals("\uFEFF")) {
          continue;
        }
        if (step.matches("\\s") || step.isEmpty()) {
          continue;
        }
        if (step.equals("{")) {
          jsonStr = new JSONObject(jsonStr).toString();
        } else if (step.equals("[")) {
          jsonStr = new JSONArray(jsonStr).toString();
        }
        break;
      }
    } catch (Throwable e) {
      return jsonStr;
    }
    StringBuilder jsonStrBuilder = new StringBuilder();
    // Every copied character is pushed here, so the backslashes just before the current character
    // can be counted.
    Stack<Character> transference_ = new Stack();
    int level = 0;
    boolean quote = false;
    char[] jsonChars = jsonStr.toCharArray();
    for (char jsonChar : jsonChars) {
      // quote flips only on unescaped quotes. While it is true, braces, brackets and commas inside
      // string values are copied without line breaks.
      if (jsonChar == '"' && isNoTransference(transference_)) {
        quote = !quote;
        jsonStrBuilder.append(jsonChar);
      } else if (jsonChar == '{' && isNoTransference(transference_) && !quote) {
        jsonStrBuilder.append(jsonChar);
        // level counts spaces of indentation and grows by 2 per opening bracket. For example,
        // {"a":[1]} puts "a" at 2 spaces and 1 at 4.
        level += 2;
        jsonStrBuilder.append("\n");
        for (int i = 0; i < level; i++) {
          jsonStrBuilder.append(" ");
        }
      } else if (jsonChar == '}' && isNoTransference(transference_) && !quote) {
        // The closing bracket goes on a new line at the outer level, lined up with the line that
        // opened it.
        level -= 2;
        jsonStrBuilder.append("\n");
        for (int i = 0; i < level; i++) {
          jsonStrBuilder.append(" ");
        }
        jsonStrBuilder.append(jsonChar);
      } else if (jsonChar == '[' && isNoTransference(transference_) && !quote) {
        jsonStrBuilder.append(jsonChar);
        level += 2;
        jsonStrBuilder.append("\n");
        for (int i = 0; i < level; i++) {
          jsonStrBuilder.append(" ");
        }
      } else if (jsonChar == ']' && isNoTransference(transference_) && !quote) {
        level -= 2;
        jsonStrBuilder.append("\n");
        for (int i = 0; i < level; i++) {
          jsonStrBuilder.append(" ");
        }
        jsonStrBuilder.append(jsonChar);
      } else if (jsonChar == ',' && isNoTransference(transference_) && !quote) {
        // Each comma ends a line, and the next member starts at the current level.
        jsonStrBuilder.append(jsonChar);
        jsonStrBuilder.append("\n");
        for (int i = 0; i < level; i++) {
          jsonStrBuilder.append(" ");
        }
      } else {
        jsonStrBuilder.append(jsonChar);
      }
      // The character is pushed after it is handled, so the next character sees it when
      // backslashes are counted.
      transference_.push(new Character(jsonChar));
    }
    return jsonStrBuilder.toString();
  }
  
  /**
   * 判断匹配的json符号是否未被转义
   */
  private static boolean isNoTransference(Stack<Character> stack) {
    // An even count means the backslashes escape one another. For example, the characters \\"
    // count 2, so the quote is real, while \" counts 1, so the quote is escaped.
    int transfer = getTransferNumber(stack);
    if (transfer % 2 == 0) {
      return true;
    } else {
      return false;
    }
  }
  
  /**
   * 获得栈顶连续转义符的个数，并将其出栈
   */
  private static int getTransferNumber(Stack<Character> stack) {
    // The run of backslashes on top of the stack is popped while it is counted. A non-empty stack
    // whose top is not a backslash, or an empty stack, gives 0.
    if (!stack.isEmpty()) {
      int stepN = 0;
      char step = stack.peek().charValue();
      if (step == '\\') {
        while (step == '\\') {
          stepN++;
          stack.pop();
          if (!stack.isEmpty()) {
            step = stack.peek().charValue();
          } else {
            break;
          }
        }
        return stepN;
      }
    }
    return 0;
  }

}
