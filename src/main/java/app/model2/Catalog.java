/*
 * Stores settings as Feature objects in a list and finds each one by a linear scan of names, so
 * the first feature with a name is the one every read, write and removal uses. The many setters
 * all go through setFeature, which adds or overwrites, while addFeature only adds. Typed reads
 * (getBoolean, getInt, getFloat) ask the Feature to convert its stored string and fall back to a
 * default when the name is missing. Several getters and setters are second names for the same
 * operation.
 */
package app.model2;

import java.util.ArrayList;
import java.util.Objects;

/**
 * A set of named settings (features), kept in the order they were first added. A name that is not
 * set reads as false, 0 or "", or as the default the caller gives.
 */
public class Catalog extends ArrayList<Feature> {

    /**
     * The first feature with exactly this name, or null.
     */
    public Feature findFeature(String name) {
        for (Feature feature : this) {
            // Names are compared exactly, so "Audio" and "audio" are different features.
            if (feature.getName().equals(name)) {
                return feature;
            }
        }
        return null;
    }

    public Feature getFeature(String name) {
        return findFeature(name);
    }

    public boolean hasFeature(String name) {
        return findFeature(name) != null;
    }

    public boolean has(String name) {
        return hasFeature(name);
    }

    /**
     * Adds the feature only when the name is not set yet, so a value already there is kept.
     * Returns the feature that holds the name.
     */
    public Feature addFeature(String name, String value) {
        // addFeature("x", "1") followed by addFeature("x", "2") leaves "1", whereas setFeature
        // would leave "2".
        Feature feature = findFeature(name);
        if (feature == null) {
            feature = new Feature(name, value);
            add(feature);
        }
        return feature;
    }

    /**
     * Sets the value, adding the feature when the name is not set yet. Returns the feature.
     */
    public Feature setFeature(String name, String value) {
        Feature feature = findFeature(name);
        if (feature == null) {
            feature = new Feature(name, value);
            add(feature);
        } else {
            feature.setValue(value);
        }
        return feature;
    }

    public Feature createFeature(String name, String value) {
        return setFeature(name, value);
    }

    public void setValue(String name, String value) {
        setFeature(name, value);
    }

    public void setString(String name, String value) {
        setFeature(name, value);
    }

    public void putString(String name, String value) {
        setFeature(name, value);
    }

    public void setBool(String name, boolean value) {
        // Booleans are stored as the strings "true" and "false", and ints as decimal text; for
        // example, setInt("n", 5) stores "5".
        setFeature(name, value ? "true" : "false");
    }

    public void setBoolean(String name, boolean value) {
        setBool(name, value);
    }

    public void setInt(String name, int value) {
        setFeature(name, Integer.toString(value));
    }

    public void removeFeature(String name) {
        Feature feature = findFeature(name);
        if (feature != null) {
            remove(feature);
        }
    }

    /**
     * The stored value, which may itself be null; null when the name is not set.
     */
    public String getValue(String name) {
        Feature feature = findFeature(name);
        return feature != null ? feature.getValue() : null;
    }

    public String getString(String name, String defaultValue) {
        String value = getValue(name);
        // A name set to a null value also gives the default, since only the value is tested.
        return value != null ? value : defaultValue;
    }

    public String getString(String name) {
        return getString(name, "");
    }

    public String getStringOrDefault(String name, String defaultValue) {
        return getString(name, defaultValue);
    }

    /**
     * True for the values Feature.isTrue accepts; false when the name or its value is not set.
     */
    public boolean getBoolean(String name) {
        Feature feature = findFeature(name);
        // Because of the null check, a feature holding null reads as false without isTrue being
        // asked.
        return feature != null && feature.getValue() != null && feature.isTrue();
    }

    /** The value, or the default when the name or its value is not set. */
    public boolean getBoolean(String name, boolean defaultValue) {
        Feature feature = findFeature(name);
        // Unlike getBoolean(name), a feature with a null value gives the default here, not false.
        // A missing name with the default true gives true.
        return feature != null && feature.getValue() != null ? feature.isTrue() : defaultValue;
    }

    public boolean getBool(String name) {
        return getBoolean(name);
    }

    public boolean isEnabled(String name) {
        return getBoolean(name);
    }

    public boolean isFeatureEnabled(String name) {
        return getBoolean(name);
    }

    public int getInt(String name, int defaultValue) {
        Feature feature = findFeature(name);
        // The default is used only when the name is missing; a present feature is always converted
        // by Feature.getInt, whatever its value.
        return feature != null ? feature.getInt() : defaultValue;
    }

    public int getInt(String name) {
        return getInt(name, 0);
    }

    public float getFloat(String name) {
        Feature feature = findFeature(name);
        // A missing name gives 0.0f; there is no form of this method that takes a default.
        return feature != null ? feature.getFloat() : 0.0f;
    }

    /**
     * Equal catalogs hold the same names with the same values in the same order, so a copy
     * equals its source.
     */
    @Override
    public boolean equals(Object obj) {
        // An object of any other type, or a catalog with a different count, is unequal before any
        // features are compared.
        if (!(obj instanceof Catalog) || ((Catalog) obj).size() != size()) {
            return false;
        }
        Catalog other = (Catalog) obj;
        for (int i = 0; i < size(); i++) {
            Feature feature = get(i);
            Feature otherFeature = other.get(i);
            // Order matters, so the same pairs in a different order are unequal. Values are
            // compared with Objects.equals, so two null values match.
            if (!feature.getName().equals(otherFeature.getName())
                    || !Objects.equals(feature.getValue(), otherFeature.getValue())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Built from each name and value in order, the same fields equals compares, so equal
        // catalogs hash alike.
        int hash = 1;
        for (Feature feature : this) {
            hash = 31 * hash + Objects.hash(feature.getName(), feature.getValue());
        }
        return hash;
    }
}
