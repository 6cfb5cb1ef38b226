package com.teltavo.utils;

import com.google.common.base.Preconditions;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.CompactWriter;
import com.thoughtworks.xstream.io.xml.XppDriver;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;

import org.apache.commons.io.FileUtils;

/**
 * Utilities to deal with XML and JAVA objects
 * 
 * 
 */
public final class ObjectXMLUtil
{
    private static final XStream XSTREAM = new XStream(new XppDriver());

    private ObjectXMLUtil()
    {
        // utilty
    }

    private static synchronized <T> String toXML(final T input, final boolean pretty)
    {
        Preconditions.checkNotNull(input, "input must be present");
        String result = null;
        if (pretty)
        {
            result = XSTREAM.toXML(input);
        }
        else
        {
            StringWriter stringWriter = new StringWriter();
            CompactWriter compactWriter = new CompactWriter(stringWriter);
            XSTREAM.marshal(input, compactWriter);
            result = stringWriter.toString();

            compactWriter.close();
            try
            {
                stringWriter.close();
            }
            catch (IOException ioe)
            {
                // nothing
            }
        }

        return result;
    }

    /**
     * Converts an object to an XML string
     * 
     * @param input The object to be marshalled. Cannot be null.
     * @return the XML representation
     */
    public static synchronized <T> String toXML(final T input)
    {
        Preconditions.checkNotNull(input, "input must be present");
        return toXML(input, false);
    }

    /**
     * Converts an object to an XML string. The XML produced with great indentation
     * 
     * @param input The object to be marshalled. Cannot be null.
     * @return the XML representation
     */
    public static synchronized <T> String toXMLPretty(final T input)
    {
        Preconditions.checkNotNull(input, "input must be present");
        return toXML(input, true);
    }

    /**
     * Converts an object to an XML string and saves it to a plain text file
     * 
     * @param input The object to be marshalled. Cannot be null.
     * @param filePath the file path where the XML is saved
     */
    public static synchronized <T> void toXMLFile(final T input, final String filePath) throws IOException
    {
        Preconditions.checkNotNull(input, "input must be present");
        Preconditions.checkNotNull(filePath, "filePath must be present");

        FileUtils.writeStringToFile(new File(filePath), toXML(input, false));

    }

    /**
     * Converts an XML string to an Object
     * 
     * @param xml the input string containing the XML. Cannot be null.
     * @return the object
     */
    public static synchronized Object fromXML(final String xml)
    {
        Preconditions.checkNotNull(xml, "xml must be present");
        return XSTREAM.fromXML(xml);
    }

    /**
     * Converts an XML string to an Object
     * 
     * @param castClass The class instance of Java object expected. you can use T.class return T object.
     * @param xml the input string containing the XML. Cannot be null.
     * @return the object
     */
    public static synchronized <T> T fromXML(Class<T> castClass, final String xml)
    {
        Preconditions.checkNotNull(castClass, "castClass must be present");
        Preconditions.checkNotNull(xml, "xml must be present");
        Object obj = XSTREAM.fromXML(xml);
        return castClass.cast(obj);
    }

}
