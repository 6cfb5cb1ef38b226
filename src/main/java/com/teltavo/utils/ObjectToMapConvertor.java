/*
 * Copies bean-style properties between objects and maps by reflection over public methods,
 * skipping any method carrying the NotMappable annotation. toMap calls each public get/is method
 * and keys its result by the name with the prefix removed and the first letter lowercased;
 * toStringMap and toStringMultimap build on it, dropping null values and turning the rest into
 * strings. fromMap passes each raw value to the setter whose parameter accepts the value's class.
 * fromStringMultimap goes the other way for strings, parsing each value into the setter's
 * parameter type, or into the element type of a List setter, before invoking it. The reflective
 * and parsing failures caught here are logged and that property is skipped, and the object comes
 * back with whatever was set.
 */
package com.teltavo.utils;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.MethodUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

/**
 * Utility class used to convert objects into maps (and viceversa). So far we support only a limited list of types.
 * 
 * 
 */
public final class ObjectToMapConvertor
{

    private static final Logger LOG = Logger.getLogger(ObjectToMapConvertor.class);

    private static final String GETTER_ERROR_MSG = "Error invoking get/is method for name %s.";

    private static final String SETTER_ERROR_MSG = "Error invoking setter method for name %s.";

    private static final String MAP_KEY = "map key ";

    private ObjectToMapConvertor()
    {
        // utilty
    }

    /**
     * Use a simple naive matching to determine whether a method is a getter
     */
    private static boolean isGetterMappable(Method method)
    {
        String name = method.getName().trim();

        // Only three names are excluded, among them getClass, which every object has; any other
        // public get/is method qualifies whatever its parameter count or return type, so one that
        // needs arguments drops out only when its invoke fails below.
        return Modifier.isPublic(method.getModifiers()) && !name.equals("getClass") && !name.equals("getParameterMap")
            && !name.equals("getInstance")
            && (method.getName().startsWith("get") || method.getName().startsWith("is")) && isMappable(method);
    }

    /**
     * Transforms an object into a Map.
     */
    public static Map<String, Object> toMap(Object sourceObject)
    {
        // A linked map keeps getMethods order, which the JVM does not specify, so callers should
        // not depend on key order.
        Map<String, Object> map = Maps.newLinkedHashMap();

        Method[] methods = sourceObject.getClass().getMethods();
        for (Method method : methods)
        {
            if (isGetterMappable(method))
            {
                String name = method.getName().trim();
                try
                {
                    // manipulate method name
                    if (name.startsWith("get"))
                    {
                        // Strips the prefix: getUserName becomes UserName, isActive becomes
                        // Active.
                        name = name.substring(3, name.length());
                    }
                    else if (name.startsWith("is"))
                    {
                        name = name.substring(2, name.length());
                    }
                    // Lowercases only the first character: UserName becomes userName, while URL
                    // becomes uRL.
                    Character startChar = name.charAt(0);
                    if (Character.isUpperCase(startChar))
                    {
                        startChar = Character.toLowerCase(startChar);
                        name = name.substring(1, name.length());
                        name = startChar + name;
                    }
                    // Called with no arguments, so a getter declaring parameters throws
                    // IllegalArgumentException and its key is just omitted; getX and isX both map
                    // to key x, and whichever comes later in getMethods order overwrites the
                    // other.
                    map.put(name, method.invoke(sourceObject));
                }
                catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
                {
                    LOG.debug(String.format(GETTER_ERROR_MSG, name) + " " + e.getClass().getName() + ":" + e.getMessage());
                }
            }
        }
        return map;
    }

    /**
     * Sets each entry through set plus the capitalized key, choosing the overload by the value's
     * runtime class and returning the same instance. Values are passed unconverted, unlike
     * fromStringMultimap, so a String "5" finds no setAge(int) and that entry is skipped.
     */
    public static Object fromMap(Object objectToInit, Map<String, Object> map)
    {
        for (Map.Entry<String, Object> entry : map.entrySet())
        {
            String setterPropertyName = getSetterName(entry.getKey());

            Object propertyValue = entry.getValue();

            try
            {
                Method setterMethod = getMethod(objectToInit, setterPropertyName, propertyValue);

                if (setterMethod == null)
                {
                    LOG.debug("It was not found the setter: " + setterPropertyName);
                    continue;
                }

                // An exception thrown inside the setter arrives wrapped in
                // InvocationTargetException and is only logged, so the loop moves on to the next
                // entry.
                setterMethod.invoke(objectToInit, propertyValue);
            }
            catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
            {
                LOG.debug(String.format(SETTER_ERROR_MSG, setterPropertyName) + " " + e.getClass().getName() + ":" + e.getMessage());
            }
        }

        return objectToInit;
    }

    /**
     * The setter Name (prefix with set)
     * 
     * @param propertyName the name of the property
     * @return A method name
     */
    private static String getSetterName(String propertyName)
    {
        // StringUtils.capitalize uppercases only the first character, so userName gives
        // setUserName; a null key gives setnull.
        return "set" + StringUtils.capitalize(propertyName);
    }

    /**
     * Return a mappable Setter method, or null. If the value is null, it will return the first mappable one-argument method with that name returned by the {@link java.lang.Class#getMethods}
     * (because it couldn't match on parameter types).
     * 
     * @param objectToInit
     * @param setterPropertyName the name of the setter to match
     * @param value could be null
     * @return can be null
     * @throws NoSuchMethodException
     * @throws SecurityException
     */
    private static Method getMethod(Object objectToInit, String setterPropertyName, Object value) throws NoSuchMethodException, SecurityException
    {
        // With a value, commons-lang MethodUtils picks the best accessible overload whose
        // parameter accepts the value's class, widening and unboxing included; if that best match
        // is NotMappable the result is null, with no fallback to another overload.
        if (value != null)
        {
            // Matches primitive and supertype parameters too, e.g. setActive(boolean) for a Boolean.
            Method method = MethodUtils.getMatchingAccessibleMethod(objectToInit.getClass(), setterPropertyName, value.getClass());
            return method != null && isMappable(method) ? method : null;
        }
        else
        {
            // The value is null, so we need to take the first method that matches this name and that is mappable.
            for (Method m : objectToInit.getClass().getMethods())
            {
                // A null value has no type to match, so the first one-argument method of that name
                // in getMethods order wins; if it takes a primitive, invoke fails with
                // IllegalArgumentException, which fromMap catches and logs.
                if (m.getName().equals(setterPropertyName) && m.getParameterTypes().length == 1)
                {
                    if (isMappable(m))
                    {
                        return m;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Transforms an object into a Map<String,String>.
     */
    public static Map<String, String> toStringMap(Object sourceObject)
    {

        Map<String, Object> reflectMap = toMap(sourceObject);
        // A HashMap, so the order toMap produced is lost here.
        Map<String, String> stringMultimap = Maps.newHashMap();

        // convert to strings
        for (Map.Entry<String, Object> entry : reflectMap.entrySet())
        {
            // Null values are dropped, so a null property and an absent one look the same to the
            // caller.
            if (entry.getValue() != null)
            {
                stringMultimap.put(entry.getKey(), entry.getValue().toString());
            }
        }

        return stringMultimap;
    }

    /**
     * Transforms an object into a Multimap. Similar to {@link #toStringMap}, but collection values are added one element per entry.
     */
    public static Multimap<String, String> toStringMultimap(Object sourceObject)
    {

        Map<String, Object> reflectMap = toMap(sourceObject);
        // LinkedListMultimap keeps insertion order and duplicate values, so tags [a, b] yields the
        // entries tags=a and tags=b in list order.
        Multimap<String, String> multimap = LinkedListMultimap.create();

        // convert to strings
        for (Map.Entry<String, Object> entry : reflectMap.entrySet())
        {
            if (entry.getValue() != null)
            {
                if (entry.getValue() instanceof Collection<?>)
                {
                    Collection<?> coll = (Collection<?>) entry.getValue();
                    for (Object object : coll)
                    {
                        multimap.put(entry.getKey(), object.toString());
                    }
                }
                else
                {
                    // Other values, maps and arrays included, become a single entry through
                    // toString.
                    multimap.put(entry.getKey(), entry.getValue().toString());
                }
            }
        }

        return multimap;
    }

    /**
     * Transforms a Multimap into an object. Every value of a key is passed to the matching setter; for List setters the values are appended to the current list, for other
     * types each value is set in turn.
     */
    public static Object fromStringMultimap(Object objectToInit, Multimap<String, String> valuesMap)
    {
        Preconditions.checkNotNull(valuesMap, "map cannot be null");
        Preconditions.checkNotNull(objectToInit, "sourceObject cannot be null");

        // Fetched once and reused for every key's setter and getter lookup.
        Method[] methods = objectToInit.getClass().getMethods();
        for (String key : valuesMap.keySet())
        {
            Collection<String> values = valuesMap.get(key);
            if (values == null || values.isEmpty())
            {
                LOG.debug(MAP_KEY + key + ": values null or empty, this property will NOT be set");
                continue;
            }
            // Only the first value is tested for emptiness: with values "" then "x" the key is
            // skipped, with "x" then "" both are processed.
            String firstValue = Iterators.get(values.iterator(), 0);
            if (firstValue == null || firstValue.isEmpty())
            {
                LOG.debug(MAP_KEY + key + ": values empty, this property will NOT be set");
                continue;
            }

            // The lookup ignores case, so key userName or USERNAME finds setUserName, and it
            // ignores overloads, taking the first mappable method of that name.
            Method method = getMethod("set" + key, methods);
            if (method == null)
            {
                LOG.debug(MAP_KEY + key + ": setter method not found, this property will NOT be set");
                continue;
            }
            if (method.getAnnotation(NotMappable.class) != null)
            {
                LOG.debug(MAP_KEY + key + ": setter method has NotMappable annotation, this property will NOT be set");
                continue;
            }

            Class<?>[] parameters = method.getParameterTypes();
            // Any parameter count other than exactly one is rejected here, zero included.
            if (parameters.length != 1)
            {
                LOG.warn(MAP_KEY + key + ": setter methods with multiple parameters are not supported, this property will NOT be set");
                continue;
            }

            Class<?> paramType = parameters[0];

            // Each value is applied in order: a scalar setter is overwritten each time so the last
            // value wins, while a List setter gets one element appended per call.
            for (String value : values)
            {
                handleValue(key, value, paramType, methods, objectToInit);
            }

        }

        return objectToInit;

    }

    /**
     * Converts one string to paramType and invokes the setter on sourceObject, the object being
     * filled. Only the exact types below are handled, so a parameter declared as ArrayList or
     * Object is logged as unsupported.
     */
    private static void handleValue(String key, String value, Class<?> paramType, Method[] methods, Object sourceObject)
    {
        Method setter = getMethod("set" + key, methods);
        try
        {
            if (paramType.equals(String.class))
            {
                setter.invoke(sourceObject, value);
            }
            else if (paramType.equals(char.class) || paramType.equals(Character.class))
            {
                // Only the first character is kept: "yes" sets 'y'.
                setter.invoke(sourceObject, value.charAt(0));
            }
            else if (paramType.equals(boolean.class) || paramType.equals(Boolean.class))
            {
                // Boolean.valueOf never fails: any text but "true", in any case, such as "yes" or
                // "1", becomes false.
                setter.invoke(sourceObject, Boolean.valueOf(value));
            }
            else if (paramType.equals(int.class) || paramType.equals(Integer.class))
            {
                // NumberFormatException is an IllegalArgumentException, so "12a" or "3.5" reaches
                // the last catch and this value is skipped.
                setter.invoke(sourceObject, Integer.parseInt(value));
            }
            else if (paramType.equals(long.class) || paramType.equals(Long.class))
            {
                setter.invoke(sourceObject, Long.parseLong(value));
            }
            else if (paramType.equals(double.class) || paramType.equals(Double.class))
            {
                setter.invoke(sourceObject, Double.parseDouble(value));
            }
            else if (paramType.equals(float.class) || paramType.equals(Float.class))
            {
                setter.invoke(sourceObject, Float.parseFloat(value));
            }
            else if (paramType.equals(LocalDate.class))
            {
                // Joda's Object-taking constructor parses ISO-8601 text; malformed text raises
                // IllegalArgumentException, which is caught below.
                setter.invoke(sourceObject, new LocalDate(value));
            }
            else if (paramType.equals(LocalDateTime.class))
            {
                setter.invoke(sourceObject, new LocalDateTime(value));
            }
            else if (paramType.equals(DateTime.class))
            {
                // Text without an offset is interpreted in the JVM's default time zone.
                setter.invoke(sourceObject, new DateTime(value));
            }
            else if (paramType.equals(List.class))
            {
                // Appending needs the current list, so the getter is looked up by the same key; a
                // List property with a setter but no getter cannot be filled.
                Method getter = getMethod("get" + key, methods);
                if (getter == null)
                {
                    LOG.debug(MAP_KEY + key + ": getter method not found, can't update collection, this property will NOT be set");
                }
                else
                {
                    handleCollectionValue(value, setter, getter, sourceObject);
                }
            }
            else
            {
                // not supported type, log it
                LOG.debug(MAP_KEY + key + ": unsupported type " + paramType.getName() + ", this property will NOT be set");
            }
        }
        catch (InvocationTargetException e)
        {
            LOG.debug("Error parsing map", e);
        }
        catch (IllegalAccessException e)
        {
            LOG.debug("Error parsing map", e);
        }
        catch (IllegalArgumentException e)
        {
            // Reached by parse failures and invoke argument mismatches alike; the caller's loop
            // still tries the key's remaining values.
            LOG.debug(MAP_KEY + key + " value " + value + " cannot be parsed correctly into type " + paramType.getName() + ", this property will be skipped");
        }
    }

    /**
     * Appends one parsed element to a fresh ArrayList copy of the current list and hands the copy
     * to the setter, so the bean's list instance is replaced, not mutated, which also works when
     * the getter returns an unmodifiable list. Example: current [1] with values "2" and "3" gives
     * setter calls with [1, 2] then [1, 2, 3].
     */
    private static void handleCollectionValue(String value, Method setter, Method getter, Object sourceObject) throws IllegalAccessException, InvocationTargetException
    {
        @SuppressWarnings("unchecked")
        List<Object> maybeImmutableList = (List<Object>) getter.invoke(sourceObject);
        List<Object> list = Lists.newArrayList();
        if (maybeImmutableList != null && !maybeImmutableList.isEmpty())
        {
            list.addAll(maybeImmutableList);
        }

        // we need to know the generic arguments of the list, this is the only reliable way given that possibly the list is empty, so we need to introspect the setter, using the generic parameter
        // which works for any Collection
        Type[] genericParamTypes = setter.getGenericParameterTypes();
        Type genericParamType = genericParamTypes[0];
        // The setter must declare its type argument, as in setIds(List<Long>), which yields Long;
        // the cast assumes a ParameterizedType.
        ParameterizedType pType = (ParameterizedType) genericParamType;
        Type[] paramArgTypes = pType.getActualTypeArguments();
        Type type = paramArgTypes[0];

        // For an element type outside these branches nothing is added, yet the setter is still
        // called with the copy, rewriting the property with its existing contents.
        if (type.equals(String.class))
        {
            list.add(value);
        }
        else if (type.equals(char.class) || type.equals(Character.class))
        {
            list.add(value.charAt(0));
        }
        else if (type.equals(boolean.class) || type.equals(Boolean.class))
        {
            list.add(Boolean.valueOf(value));
        }
        else if (type.equals(int.class) || type.equals(Integer.class))
        {
            // A parse failure throws out of this method before the setter runs, leaving the list
            // unchanged and letting handleValue log the value.
            list.add(Integer.parseInt(value));
        }
        else if (type.equals(long.class) || type.equals(Long.class))
        {
            list.add(Long.parseLong(value));
        }
        else if (type.equals(double.class) || type.equals(Double.class))
        {
            list.add(Double.parseDouble(value));
        }
        else if (type.equals(float.class) || type.equals(Float.class))
        {
            list.add(Float.parseFloat(value));
        }
        else if (type.equals(LocalDate.class))
        {
            list.add(new LocalDate(value));
        }
        else if (type.equals(LocalDateTime.class))
        {
            list.add(new LocalDateTime(value));
        }
        else if (type.equals(DateTime.class))
        {
            list.add(new DateTime(value));
        }
        // other element types are not supported
        setter.invoke(sourceObject, list);

    }

    /**
     * Returns the first mappable method whose name matches case-insensitively, or null; parameter
     * types are ignored, so with setSize(int) and setSize(String) whichever the array lists first
     * is used.
     */
    private static Method getMethod(String name, Method[] methods)
    {
        Method result = null;
        for (Method method : methods)
        {
            if (method.getName().equalsIgnoreCase(name) && isMappable(method))
            {
                result = method;
                break;
            }
        }
        return result;
    }

    private static boolean isMappable(Method method)
    {
        // Only this Method object's own annotations are checked; @Inherited has no effect on
        // method annotations, so an overriding method does not carry the annotation of the method
        // it overrides.
        return method.getAnnotation(NotMappable.class) == null;
    }

}
