package net.jalsavo.basekit;

import com.eclipsesource.v8.JavaCallback;
import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8Value;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

/**
 * Converts between J2V8 values and plain Java values for a JSContext. Script to Java: arrays
 * become ArrayList, objects HashMap (or the managed JSObject they stand for), numbers, strings
 * and booleans stay as they are, undefined becomes null. Java to script: lists and arrays become
 * arrays, maps objects, Long and Float numbers (J2V8 carries only int and double), Date a script
 * Date, Point, Size and Rect objects with x, y, width and height, a JavaCallback (a JSFunction) a
 * script function that calls it. Nested values go through the context's own toNative and
 * toValue, so a context subclass converts them too. Handles read out of a script value while
 * converting are released; the value passed in stays the caller's.
 */
public class JSValueUtils {

    public static void releaseValue(JSContext context, Object value) {
        if (value instanceof V8Value) {
            V8Value v8Value = (V8Value) value;
            if (!v8Value.isReleased()) {
                v8Value.release();
            }
        }
    }

    /**
     * One argument per type, read from the script argument array: numbers and booleans for
     * primitive and boxed types (0 or false when missing), String only from a string, maps, lists,
     * dates and geometry converted, a value the type already accepts (such as Object, kept for
     * functions) handed over as it is. Missing arguments are null.
     */
    public static Object[] toArguments(JSContext context, Object value, Class<?>[] types) {
        V8Array array = (V8Array) value;
        Object[] arguments = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Object element = (i < array.length()) ? array.get(i) : null;
            if (isUndefined(element)) {
                element = null;
            }
            Object argument = toArgument(context, element, types[i]);
            if (argument != element) {
                releaseValue(context, element);
            }
            arguments[i] = argument;
        }
        return arguments;
    }

    private static Object toArgument(JSContext context, Object element, Class<?> type) {
        if (type == int.class || type == Integer.class) {
            return (element instanceof Number) ? ((Number) element).intValue() : (type.isPrimitive() ? 0 : null);
        } else if (type == long.class || type == Long.class) {
            return (element instanceof Number) ? ((Number) element).longValue() : (type.isPrimitive() ? 0L : null);
        } else if (type == float.class || type == Float.class) {
            return (element instanceof Number) ? ((Number) element).floatValue() : (type.isPrimitive() ? 0f : null);
        } else if (type == double.class || type == Double.class) {
            return (element instanceof Number) ? ((Number) element).doubleValue() : (type.isPrimitive() ? 0d : null);
        } else if (type == boolean.class || type == Boolean.class) {
            return (element instanceof Boolean) ? element : (type.isPrimitive() ? false : null);
        } else if (type == String.class) {
            return (element instanceof String) ? element : null;
        } else if (element == null || type.isInstance(element)) {
            return element;
        } else if (type == HashMap.class) {
            return context.toDictionary(element);
        } else if (type == ArrayList.class) {
            return context.toArray(element);
        } else if (type == Date.class) {
            return context.toDate(element);
        } else if (type == Point.class) {
            return context.toPoint(element);
        } else if (type == Rect.class) {
            return context.toRect(element);
        } else if (type == Size.class) {
            return context.toSize(element);
        }
        Object object = context.toNative(element);
        return type.isInstance(object) ? object : null;
    }

    public static ArrayList<Object> toArray(JSContext context, Object value) {
        V8Array array = (V8Array) value;
        ArrayList<Object> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            result.add(toNativeElement(context, array.get(i)));
        }
        return result;
    }

    /**
     * [72, 105] gives [72, 105]; elements that are not numbers give 0.
     */
    public static ArrayList<Integer> toByteArray(JSContext context, Object value) {
        V8Array array = (V8Array) value;
        ArrayList<Integer> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            Object element = array.get(i);
            result.add((element instanceof Number) ? ((Number) element).intValue() : 0);
            releaseValue(context, element);
        }
        return result;
    }

    /**
     * A script Date, read through its getTime().
     */
    public static Date toDate(JSContext context, Object value) {
        Object time = ((V8Object) value).executeFunction("getTime", null);
        if (time instanceof Number) {
            return new Date(((Number) time).longValue());
        }
        return null;
    }

    public static HashMap<String, Object> toDictionary(JSContext context, Object value) {
        V8Object object = (V8Object) value;
        HashMap<String, Object> result = new HashMap<>();
        for (String key : object.getKeys()) {
            result.put(key, toNativeElement(context, object.get(key)));
        }
        return result;
    }

    public static Object toNative(JSContext context, Object value) {
        if (value == null || isUndefined(value)) {
            return null;
        } else if (value instanceof V8Array) {
            return toArray(context, value);
        } else if (value instanceof V8Function) {
            return value;
        } else if (value instanceof V8Object) {
            return toDictionary(context, value);
        }
        return value;
    }

    /**
     * A value read out of a script array or object: converted through the context, and its handle
     * released unless it is kept as it is (a function).
     */
    private static Object toNativeElement(JSContext context, Object element) {
        Object object = context.toNative(element);
        if (object != element && !(object instanceof JSObject)) {
            releaseValue(context, element);
        }
        return object;
    }

    public static Point toPoint(JSContext context, Object value) {
        V8Object object = (V8Object) value;
        return new Point(getFloat(object, "x"), getFloat(object, "y"));
    }

    public static Rect toRect(JSContext context, Object value) {
        V8Object object = (V8Object) value;
        return new Rect(getFloat(object, "x"), getFloat(object, "y"), getFloat(object, "width"), getFloat(object, "height"));
    }

    public static Size toSize(JSContext context, Object value) {
        V8Object object = (V8Object) value;
        return new Size(getFloat(object, "width"), getFloat(object, "height"));
    }

    public static Object toValue(JSContext context, Object object) {
        V8 runtime = context.getRuntime();
        if (object == null || object instanceof V8Value || object instanceof String
                || object instanceof Integer || object instanceof Double || object instanceof Boolean) {
            return object;
        } else if (object instanceof Long) {
            long number = (Long) object;
            return (number == (int) number) ? (Object) (int) number : (Object) (double) number;
        } else if (object instanceof Number) {
            return ((Number) object).doubleValue();
        } else if (object instanceof List) {
            V8Array array = new V8Array(runtime);
            for (Object element : (List<?>) object) {
                pushValue(context, array, element);
            }
            return array;
        } else if (object instanceof Object[]) {
            V8Array array = new V8Array(runtime);
            for (Object element : (Object[]) object) {
                pushValue(context, array, element);
            }
            return array;
        } else if (object instanceof Map) {
            V8Object result = new V8Object(runtime);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
                addValue(context, result, String.valueOf(entry.getKey()), entry.getValue());
            }
            return result;
        } else if (object instanceof JavaCallback) {
            return new V8Function(runtime, (JavaCallback) object);
        } else if (object instanceof Date) {
            return runtime.executeObjectScript("new Date(" + ((Date) object).getTime() + ")");
        } else if (object instanceof Point) {
            Point point = (Point) object;
            V8Object result = new V8Object(runtime);
            result.add("x", point.x);
            result.add("y", point.y);
            return result;
        } else if (object instanceof Size) {
            Size size = (Size) object;
            V8Object result = new V8Object(runtime);
            result.add("width", size.width);
            result.add("height", size.height);
            return result;
        } else if (object instanceof Rect) {
            Rect rect = (Rect) object;
            V8Object result = new V8Object(runtime);
            result.add("x", rect.x);
            result.add("y", rect.y);
            result.add("width", rect.width);
            result.add("height", rect.height);
            return result;
        }
        // Anything else has no script form.
        return null;
    }

    private static void pushValue(JSContext context, V8Array array, Object element) {
        Object value = context.toValue(element);
        if (value instanceof V8Value)      array.push((V8Value) value);
        else if (value instanceof String)  array.push((String) value);
        else if (value instanceof Integer) array.push((int) (Integer) value);
        else if (value instanceof Double)  array.push((double) (Double) value);
        else if (value instanceof Boolean) array.push((boolean) (Boolean) value);
        else                               array.pushNull();
        // A script value made here for the element is now held by the array.
        if (value != element) {
            releaseValue(context, value);
        }
    }

    private static void addValue(JSContext context, V8Object object, String key, Object element) {
        Object value = context.toValue(element);
        if (value instanceof V8Value)      object.add(key, (V8Value) value);
        else if (value instanceof String)  object.add(key, (String) value);
        else if (value instanceof Integer) object.add(key, (int) (Integer) value);
        else if (value instanceof Double)  object.add(key, (double) (Double) value);
        else if (value instanceof Boolean) object.add(key, (boolean) (Boolean) value);
        else                               object.addNull(key);
        if (value != element) {
            releaseValue(context, value);
        }
    }

    public static Object twinValue(JSContext context, Object value) {
        if (value instanceof V8Value) {
            return ((V8Value) value).twin();
        }
        return value;
    }

    private static boolean isUndefined(Object value) {
        return (value instanceof V8Value) && ((V8Value) value).isUndefined();
    }

    private static float getFloat(V8Object object, String key) {
        Object value = object.get(key);
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        }
        releaseValue(null, value);
        return 0f;
    }
}
