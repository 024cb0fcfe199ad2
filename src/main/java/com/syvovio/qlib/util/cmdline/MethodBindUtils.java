/*
 * Builds a lookup table from command keys to reflective Methods. It climbs from targetClass
 * through its superclasses while they are still subtypes of baseClass. Each public method that
 * carries the annotation is added when its return and parameter types fit, under keys read from a
 * String attribute of the annotation. A key already in the table is never replaced.
 */
package com.syvovio.qlib.util.cmdline;

import com.syvovio.qlib.util.StringUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public class MethodBindUtils {
    public static void bindMethodTable(Class<? extends Annotation> annotationClass, Map<String, Method> cmdTable 
            , final String keyOfMethodName, Class<?> targetClass, Class<?> baseClass
            , Class<?> retType, Class<?>... paraDefs) {
        // getMethods also returns inherited public methods, so a method can be seen again at each
        // level; the subclass is visited first, so its entry for a key is the one kept.
        while(targetClass != null && baseClass.isAssignableFrom(targetClass)) {
            Method[] methods = targetClass.getMethods();
            for(Method method : methods) {
                handleMethodAnnotations(method, cmdTable, annotationClass, keyOfMethodName, retType, paraDefs);
            }

            // Stops once baseClass itself has been scanned; the loop condition also stops at a
            // null class or one outside baseClass's hierarchy.
            if(targetClass == baseClass)
                break;
            
            try {
                targetClass = targetClass.getSuperclass();
            } catch(Exception e) {
                break;
            }
        }
    }
    
    private static void handleMethodAnnotations(Method method
            , Map<String, Method> table
            , Class<? extends Annotation> annotationClass
            , String typeKey
            , Class<?> retType
            , Class<?>... paraDefs)
    {
        // 方法命令注册
        if(method.isAnnotationPresent(annotationClass)) {
            Class<?> returnType = method.getReturnType();
            // A null retType accepts any return type; otherwise the return type must be retType or
            // a subtype of it.
            if(retType != null && !retType.isAssignableFrom(returnType))
                return;
            // 参数检查
            Class<?>[] paramTypes = method.getParameterTypes();
            int pLen = paramTypes.length;
            if(pLen > 0) {
                // The parameter count must equal the length of paraDefs, and each declared
                // parameter type must be its paraDef or a subtype of it.
                if(paraDefs == null || paraDefs.length != pLen) 
                    return;
                for(int i=0; i<pLen; i++) {
                    if(paraDefs[i] == null || !paraDefs[i].isAssignableFrom(paramTypes[i])) 
                        return;
                }
            } else {
                if(paraDefs != null && paraDefs.length > 0)
                    return;
            }
            
            // 处理Annotation
            String keyValue;
            try {
                // typeKey names the annotation attribute that holds the keys; if it is missing or
                // does not return String, the method is skipped.
                Method keyMethod = annotationClass.getMethod(typeKey);
                if(keyMethod == null || !String.class.isAssignableFrom(keyMethod.getReturnType()))
                    return;
                keyValue = (String)keyMethod.invoke(method.getAnnotation(annotationClass));
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                return;
            }
            
            String[] keys;
            // Keys are lower-cased and split on commas, so a value of "List,ls" registers "list"
            // and "ls"; an empty value falls back to the method name.
            if(StringUtils.isValidStr(keyValue))
                keys = keyValue.toLowerCase().split(",");
            else
                keys = new String[] { method.getName().toLowerCase() };
            
            // 注册
            for(String key : keys) {
                if(!table.containsKey(key))
                    table.put(key, method);
            }
        }
    }
}
