/*
 * Wraps an object in a generated proxy so that each call through it runs a listener before and
 * after the real method on the wrapped object. Hook binds the listener to the object, builds a
 * class with getProxyClass and constructs it with the listener as its InvocationHandler.
 * getProxyClass briefly flags the object's class and its superclasses as interfaces so Proxy
 * accepts them, then rewires the generated class's superclass, name and field arrays. invoke
 * drives each call through beforeHookedMethod, the real method and afterHookedMethod, with
 * HookParams carrying arguments and result between them.
 */
package com.zaltelio.utils;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;

public class HookProxy
{
	public static abstract class HookListener implements InvocationHandler
	{
		public abstract void beforeHookedMethod(
			Object thisobj,//对象
			Method method,//方法
			HookParams params//参数处理类
		)throws Throwable;
		public abstract void afterHookedMethod(
			Object thisobj,//对象
			Method method,//方法
			HookParams params//参数处理类
		)throws Throwable;
		/**
		 * The wrapped object, set once by setThisObj and used as the receiver of each real method
		 * call.
		 */
		private Object thisObj;
		/**
		 * A listener serves one object only: a second non-null object throws "Prohibit reuse",
		 * while null is ignored and leaves the listener unbound.
		 */
		public final void setThisObj(Object obj){
			if(obj == null){
				return;
			}
			if(hassetthisobj){
				throw new RuntimeException("Prohibit reuse");
			}
			thisObj = obj;
			hassetthisobj = true;
		}
		private boolean hassetthisobj = false;
		@Override
		public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable{
			// Exceptions from either callback or from the real method are swallowed; if the real
			// method throws, the result stays null unless afterHookedMethod sets one.
			HookParams params = new HookParams();
			params.args = args;
			try{
				beforeHookedMethod(thisObj, method, params);
			}catch(Throwable thw){

			}
			// A result set in beforeHookedMethod short-circuits the call: neither the real method
			// nor afterHookedMethod runs.
			if(params.hasset){
				return params.getResult();
			}
			try{
				method.setAccessible(true);
				// The real call gets the args array as passed in, so changes beforeHookedMethod
				// makes to that array's elements reach it.
				params.setResult(method.invoke(thisObj, args));
			}catch(Throwable thw){

			}
			try{
				afterHookedMethod(thisObj, method, params);
			}catch(Throwable thw){

			}
			// afterHookedMethod may overwrite the result through setResult before it is returned.
			return params.getResult();
		}
	}
	public static class HookParams{
		/**
		 * 用于setResult()注入结果
		 * 注入后不会再执行原始方法<br>
		 * 请在beforeHookedMethod()方法中获取参数<br>
		 * */
		public Object[] args;
		private Object result;
		public final void setResult(Object o){
			hasset = true;
			result = o;
		}
		public final Object getResult(){
			return result;
		}
		/**
		 * Records that setResult was called, even with null, which is what invoke checks.
		 */
		private boolean hasset = false;
	}
	public static Object Hook(Object obj, HookListener hl){
		// A null object is returned unchanged, and no listener is bound.
		if(obj == null){
			return obj;
		}
		if(hl != null){
			hl.setThisObj(obj);
		}
		Class<?> proxy = getProxyClass(obj.getClass());
		// The proxy instance comes from the generated class's constructor taking an
		// InvocationHandler, with hl as the handler.
		return ConstructorUtils.callConstructor(proxy, 
			new Class<?>[]{InvocationHandler.class}, 
			new Object[]{hl}
		);
	}
	public static Class<?> getProxyClass(Class<?> proxyClass)
	{
		synchronized(HookProxy.class){
			// Collects the class itself and each superclass up to but excluding Object; e.g. for B
			// extends A, the list is [B, A].
			ArrayList<Class<?>> interfaceList = new ArrayList<Class<?>>();
			Class<?> nextClass = proxyClass;
			do{
				if(nextClass != null && !interfaceList.contains(nextClass)){
					interfaceList.add(nextClass);
				}
				Class<?> superClass = nextClass.getSuperclass();
				if(superClass == null)break;
				if(superClass == Object.class){
					break;
				}
				if(superClass.equals(nextClass))break;
				nextClass = superClass;
			}while(true);
			try{
				for(Class<?> a : interfaceList){
					ToInterface(a);
				}
				// Proxy.getProxyClass accepts only interfaces, which is why each collected class
				// carries the INTERFACE flag at this point.
				Class<?> targetClass = Proxy.getProxyClass(proxyClass.getClassLoader(), 
					interfaceList.toArray(new Class<?>[interfaceList.size()])
				);
				// The generated class's superClass and name fields are then pointed at the wrapped
				// class, giving a name such as B$Hook.
				FieldUtils.setField(targetClass, "superClass", proxyClass);
				FieldUtils.setField(targetClass, "name", proxyClass.getName() + "$Hook");
				try{
					// The generated class's instance and static field arrays are merged with
					// Proxy's own, its own entries first; failures here are ignored and the class
					// is returned as built.
					Object[] ifx = (Object[])FieldUtils.getField(Proxy.class, "iFields");
					Object[] ify = (Object[])FieldUtils.getField(targetClass, "iFields");
					FieldUtils.setField(targetClass, "iFields", newArray(ify, ifx));

					Object[] sfx =(Object[])FieldUtils.getField(Proxy.class, "sFields");
					Object[] sfy = (Object[])FieldUtils.getField(targetClass, "sFields");
					FieldUtils.setField(targetClass, "sFields", newArray(sfy, sfx));
				}catch(Throwable thw){

				}
				return targetClass;
			}finally{
				// Give every class its original accessFlags back, even when building the proxy
				// class or copying the field arrays failed.
				for(Class<?> a : interfaceList){
					Restore(a);
				}
			}
		}
	}
	/**
	 * Holds the original accessFlags between ToInterface and Restore; it is one static map shared
	 * by all classes, so getProxyClass holds one lock for all classes.
	 */
	private static HashMap<Class<?>, Integer> map = new HashMap<Class<?>, Integer>();
	private static void ToInterface(Class<?> c){
		// Records the unaltered flags before OR-ing in Modifier.INTERFACE, so Restore can put them
		// back exactly.
		int i = (Integer)FieldUtils.getField(c, "accessFlags");
		map.put(c, new Integer(i));
		i = i | Modifier.INTERFACE;
		FieldUtils.setField(c, "accessFlags", new Integer(i));
	}
	private static void Restore(Class<?> c){
		// Only classes recorded by ToInterface are touched, and each entry is removed, so the map
		// is empty again after getProxyClass.
		if(map.containsKey(c)){
			int i = map.get(c);
			FieldUtils.setField(c, "accessFlags", new Integer(i));
			map.remove(c);
		}
	}
	/**
	 * Concatenates the arrays in order, skipping null or empty ones and dropping elements equal to
	 * one already taken; e.g. [a,b] and [b,c] give [a,b,c]. The result's component type is the
	 * runtime class of the first element, and null is returned when nothing is left.
	 */
	public static Object[] newArray(Object[]... als){
		ArrayList<Object> al = new ArrayList<Object>();
		for(Object[] oa : als){
			if(oa == null || oa.length == 0){
				continue;
			}
			for(Object o : oa){
				if(!al.contains(o)){
					al.add(o);
				}
			}
		}
		if(al.size() == 0){
			return null;
		}
		Object[] result = (Object[])Array.newInstance(al.get(0).getClass(), al.size());
		int i=0;
		for(Object o : al){
			result[i++] = o;
		}
		return result;
	}
}
