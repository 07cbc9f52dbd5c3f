package com.tallevio.cmobile.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Provide access to a configuration file (java properties format) on Android
 */
public class Config {

    private static Config instance = null;

    private Properties properties = new Properties();

    private Config() {}

    /**
     * Return the unique instance of the Config object
     *
     * @return Config object
     */
    private static Config getInstance() {
        // Private: callers only use the static methods, which create the instance on demand.
        if (instance == null) {
            instance = new Config();
        }
        return instance;
    }

    /**
     * Drops every loaded property; the next access starts again with an empty set.
     */
    public static void destroyInstance() {
        if (instance != null) {
            instance = null;
        }
    }

    /**
     * Load a properties file. Each new load adds new properties or replaces existing properties
     * with the same key.
     *
     * @param is Input stream pointing to the properties file
     * @throws IOException In case of IOException
     */
    public static void load(InputStream is) throws IOException {
        // Properties.load reads ISO 8859-1 and does not close the stream, so the caller must close
        // it.
        Config.getInstance().getProperties().load(is);
    }


    /**
     * Clear all properties. This operation removes all previously loaded properties.
     */
    public static void clear() {
        Config.getInstance().properties.clear();
    }

    /**
     * Returns the number of known properties
     *
     * @return An int value with number of properties
     */
    public static int getPropertiesCount(){
        return Config.getInstance().properties.size();
    }

    /**
     * Test if a property key exists
     *
     * @param key String key
     * @return boolean True if the property exists
     */
    public static boolean has(String key) {
        return Config.getInstance().properties.containsKey(key);
    }

    /**
     * Return the {@link Properties} object stored in the Config object
     *
     * @return Properties object
     */
    private Properties getProperties() {
        return properties;
    }

    /**
     * Return the value of a given parameter
     *
     * @param key String key
     * @return String with property value found
     */
    public static String getString(String key) {
        // A missing key throws, but an empty value is returned as "".
        String value = Config.getInstance().getProperties().getProperty(key);
        if (value == null) {
            throw new RuntimeException("Parameter " + key + " not found");
        } else {
            return value;
        }
    }

    /**
     * Return the value of a given parameter
     *
     * @param key          String key
     * @param defaultValue String default value returned if the parameter isn't found
     * @return String with property value found
     */
    public static String getString(String key, String defaultValue) {
        // Any RuntimeException from the lookup yields the default, so only a missing key reaches
        // it here.
        try {
            return Config.getString(key);
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    /**
     * Returns an array of value of a given parameter
     *
     * @param key   String key
     * @param regex The regular expression to use to split values in array
     * @return String[] list of value
     * @throws RuntimeException If the param isn't found
     */
    public static String[] getStringArray(String key, String regex) {
        // String.split drops trailing empty strings: "1,2,," with "," gives ["1","2"], while an
        // empty value gives one empty element.
        String string = Config.getString(key);
        return string.split(regex);
    }

    /**
     * Returns an array of value of a given parameter
     *
     * @param key          String key
     * @param regex        The regular expression to use to split values in array
     * @param defaultValue If an error occurs the value is returned
     * @return String[] list of value
     */
    public static String[] getStringArray(String key, String regex, String[] defaultValue) {
        try {
            return Config.getStringArray(key, regex);
        } catch (Exception e) {
            return defaultValue;
        }

    }

    /**
     * Returns an int value of a given parameter
     *
     * @param key String key
     * @return An int value
     */
    public static int getInt(String key) {
        try {
            String s = Config.getString(key);
            // parseInt accepts no surrounding spaces or values outside int range, so "5 " or
            // "3000000000" is reported as not an Integer.
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new RuntimeException("Parameter " + key + " is not an Integer");
        }
    }

    /**
     * Returns an int value of a given parameter
     *
     * @param key          String key
     * @param defaultValue If an error occurs the value is returned
     * @return An int value
     */
    public static int getInt(String key, int defaultValue) {
        try {
            return Config.getInt(key);
        } catch (Exception e) {
            // Both a missing key and an unparsable value return the default.
            return defaultValue;
        }
    }

    /**
     * Returns an array of int value of a given parameter
     *
     * @param key   String key
     * @param regex The regular expression to use to split values in array
     * @return int[] list of int value
     * @throws RuntimeException If the param isn't found
     */
    public static int[] getIntArray(String key, String regex) {
        try {
            String[] strings = Config.getStringArray(key, regex);
            int[] values = new int[strings.length];
            for (int i = 0; i < strings.length; i++) {
                // One bad element fails the whole array; "1,,2" fails because of its empty middle
                // element.
                values[i] = Integer.parseInt(strings[i]);
            }
            return values;
        } catch (NumberFormatException e) {
            throw new RuntimeException("Parameter " + key + " is not an Integer array");
        }
    }

    /**
     * Return an long value of a given parameter
     *
     * @param key String key
     * @return A long value
     */
    public static long getLong(String key) {
        try {
            String s = Config.getString(key);
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            throw new RuntimeException("Parameter " + key + " is not a Long");
        }
    }

    /**
     * Return an long value of a given parameter
     *
     * @param key          String key
     * @param defaultValue If an error occurs the value is returned
     * @return A long value
     */
    public static long getLong(String key, long defaultValue) {
        try {
            return Config.getLong(key);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Returns an array of long value of a given parameter
     *
     * @param key   String key
     * @param regex The regular expression to use to split values in array
     * @return long[] list of long value
     * @throws RuntimeException If the param isn't found
     */
    public static long[] getLongArray(String key, String regex) {
        try {
            String[] strings = Config.getStringArray(key, regex);
            long[] values = new long[strings.length];
            for (int i = 0; i < strings.length; i++) {
                values[i] = Long.parseLong(strings[i]);
            }
            return values;
        } catch (NumberFormatException e) {
            throw new RuntimeException("Parameter " + key + " is not a Long array");
        }
    }

    /**
     * Return a double value of a given parameter
     *
     * @param key String key
     * @return a Double value
     */
    public static double getDouble(String key) {
        try {
            String s = Config.getString(key);
            // Unlike the int and long variants, parseDouble trims whitespace and accepts forms
            // such as "1e3" and "NaN".
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw new RuntimeException("Parameter " + key + " is not a Double");
        }
    }

    /**
     * Return a double value of a given parameter
     *
     * @param key          String key
     * @param defaultValue If an error occurs the value is returned
     * @return a Double value
     */
    public static double getDouble(String key, double defaultValue) {
        try {
            return Config.getDouble(key);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Returns an array of double value of a given parameter
     *
     * @param key   String key
     * @param regex The regular expression to use to split values in array
     * @return double[] list of double value
     * @throws RuntimeException If the param isn't found
     */
    public static double[] getDoubleArray(String key, String regex) {
        try {
            String[] strings = Config.getStringArray(key, regex);
            double[] values = new double[strings.length];
            for (int i = 0; i < strings.length; i++) {
                values[i] = Double.parseDouble(strings[i]);
            }
            return values;
        } catch (NumberFormatException e) {
            throw new RuntimeException("Parameter " + key + " is not a Double array");
        }
    }

    /**
     * Return a float value of a given parameter
     *
     * @param key String key
     * @return a Float value
     */
    public static float getFloat(String key) {
        try {
            String s = Config.getString(key);
            // Out-of-range values such as "1e40" become Infinity instead of failing.
            return Float.parseFloat(s);
        } catch (NumberFormatException e) {
            throw new RuntimeException("Parameter " + key + " is not a Float");
        }
    }

    /**
     * Return a float value of a given parameter
     *
     * @param key          String key
     * @param defaultValue If an error occurs the value is returned
     * @return a Float value
     */
    public static float getFloat(String key, float defaultValue) {
        try {
            return Config.getFloat(key);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Returns an array of float value of a given parameter
     *
     * @param key   String key
     * @param regex The regular expression to use to split values in array
     * @return float[] list of float value
     * @throws RuntimeException If the param isn't found
     */
    public static float[] getFloatArray(String key, String regex) {
        try {
            String[] strings = Config.getStringArray(key, regex);
            float[] values = new float[strings.length];
            for (int i = 0; i < strings.length; i++) {
                values[i] = Float.parseFloat(strings[i]);
            }
            return values;
        } catch (NumberFormatException e) {
            throw new RuntimeException("Parameter " + key + " is not a Float array");
        }
    }

    /**
     * Return a boolean value of a given parameter
     *
     * @param key String key
     * @return a boolean value
     */
    public static boolean getBoolean(String key) {
        try {
            String s = Config.getString(key);
            // parseBoolean never throws. Anything other than "true" (in any case) is false, so
            // only a missing key makes the defaulting variant return its default.
            return Boolean.parseBoolean(s);
        } catch (NumberFormatException e) {
            throw new RuntimeException("Parameter " + key + " is not a Boolean");
        }
    }

    /**
     * Return a boolean value of a given parameter
     *
     * @param key          String key
     * @param defaultValue If an error occurs the value is returned
     * @return a boolean value
     */
    public static boolean getBoolean(String key, boolean defaultValue) {
        try {
            return Config.getBoolean(key);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Returns an array of boolean value of a given parameter
     *
     * @param key   String key
     * @param regex The regular expression to use to split values in array
     * @return boolean[] list of boolean value
     * @throws RuntimeException If the param isn't found
     */
    public static boolean[] getBooleanArray(String key, String regex) {
        try {
            String[] strings = Config.getStringArray(key, regex);
            boolean[] values = new boolean[strings.length];
            for (int i = 0; i < strings.length; i++) {
                // Elements other than "true" become false, so this fails only on a missing key or
                // a bad regex.
                values[i] = Boolean.parseBoolean(strings[i]);
            }
            return values;
        } catch (NumberFormatException e) {
            throw new RuntimeException("Parameter " + key + " is not a Boolean array");
        }
    }
}
