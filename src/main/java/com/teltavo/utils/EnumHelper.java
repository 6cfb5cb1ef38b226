package com.teltavo.utils;

import com.google.common.base.Preconditions;

public final class EnumHelper
{
    /**
     * Private constructor.
     */
    private EnumHelper()
    {
        
    }

    /**
     * Returns the enum constant among the given types whose name matches the specified name.
     * 
     * <p>
     * This method will perform a case-insensitive comparison.
     * </p>
     * 
     * @param <T> The type of enum
     * @param types The array of T types
     * @param name The name to match in a case-insensitive way
     * 
     * @return the matching enum
     * 
     * @throws IllegalArgumentException If "name" does not match any of the given enum constants
     * @throws NullPointerException If "name" is null
     */
    public static <T extends Enum<T>> T fromName(T[] types, String name)
    {
        Preconditions.checkNotNull(name, "name cannot be null");
        
        // Returns the first constant whose name matches ignoring case. A null types array throws
        // NullPointerException.
        for (T t : types)
        {
            if (t.name().equalsIgnoreCase(name))
            {
                return t;
            }
        }
        
        // An empty types array always ends here.
        throw new IllegalArgumentException("No enum constant " + name);
    }    
}
