// Stand-in for B4A's runtime, which no registry serves: written from what this app's three files call.
package anywheresoftware.b4a;

/**
 * The base of the wrappers, holding one Android or Java object.
 */
public class AbsObjectWrapper<T> {
	private Object object;

	/**
	 * An uninitialized wrapper gives null in this stub, whereas B4A throws "Object should first be
	 * initialized".
	 */
	@SuppressWarnings("unchecked")
	public T getObject() {
		return (T) object;
	}

	public void setObject(T object) {
		this.object = object;
	}

	public boolean IsInitialized() {
		return object != null;
	}

	/** Puts the given object into the given wrapper and returns the wrapper. */
	@SuppressWarnings("unchecked")
	public static <W extends AbsObjectWrapper<?>> W ConvertToWrapper(W wrapper, Object object) {
		((AbsObjectWrapper<Object>) wrapper).setObject(object);
		return wrapper;
	}
}
