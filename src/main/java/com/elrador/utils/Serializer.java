package com.elrador.utils;

/**
 * Encodes lists and maps for TEXT columns as JSON; whole numbers come back as Long.
 * Null stays null both ways.
 */
public class Serializer {
    public static String serialize(Object value) {
        return value == null ? null : new JSONWriter().write(value);
    }

    public static Object deserialize(String text) {
        return text == null ? null : new JSONReader().read(text);
    }
}
