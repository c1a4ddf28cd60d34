// Stand-in for B4A's runtime, which no registry serves: written from what this app's three files call.
package anywheresoftware.b4j.object;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;

/**
 * Calls Java methods by name through reflection, on an object or, after
 * InitializeStatic, on a class. Numbers are converted to the primitive type that a parameter asks
 * for.
 */
public class JavaObject extends AbsObjectWrapper<Object> {
	private boolean isStatic;

	public void InitializeStatic(String className) throws ClassNotFoundException {
		setObject(Class.forName(className));
		isStatic = true;
	}

	public void InitializeContext(BA ba) {
		setObject(ba.context);
		isStatic = false;
	}

	public Object RunMethod(String name, Object[] args) throws Exception {
		Object target = getObject();
		Class<?> c = isStatic ? (Class<?>) target : target.getClass();
		if (args == null)
			args = new Object[0];
		for (Method m : c.getMethods()) {
			if (!m.getName().equals(name) || m.getParameterTypes().length != args.length)
				continue;
			Object[] converted = convert(m.getParameterTypes(), args);
			if (converted == null)
				continue;
			try {
				return m.invoke(isStatic ? null : target, converted);
			} catch (InvocationTargetException e) {
				throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
			}
		}
		throw new NoSuchMethodException(c.getName() + "." + name);
	}

	/** The arguments as the parameter types take them, or null where one does not fit. */
	private static Object[] convert(Class<?>[] types, Object[] args) {
		Object[] out = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			Class<?> t = types[i];
			Object a = args[i];
			if (t == boolean.class && a instanceof Boolean) {
				out[i] = a;
			} else if (t.isPrimitive() && a instanceof Number) {
				Number n = (Number) a;
				if (t == int.class) out[i] = n.intValue();
				else if (t == long.class) out[i] = n.longValue();
				else if (t == double.class) out[i] = n.doubleValue();
				else if (t == float.class) out[i] = n.floatValue();
				else if (t == short.class) out[i] = n.shortValue();
				else if (t == byte.class) out[i] = n.byteValue();
				else return null;
			} else if (!t.isPrimitive() && (a == null || t.isInstance(a))) {
				out[i] = a;
			} else {
				return null;
			}
		}
		return out;
	}
}
