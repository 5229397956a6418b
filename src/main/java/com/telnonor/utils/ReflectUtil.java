package com.telnonor.utils;

import java.lang.reflect.Method;

public class ReflectUtil {

	/**
	 * Calls the static method of the named class that takes the given parameter types.
	 */
	public static Object invokeStaticMethod(String className, String methodName, Class<?>[] types,
			Object... args) throws Exception {
		Method method = Class.forName(className).getMethod(methodName, types);
		return method.invoke(null, args);
	}
}
