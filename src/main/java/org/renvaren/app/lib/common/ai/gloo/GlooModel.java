/*
 * Holds one model entry from the Gloo models listing, filled by Gson, and turns its loosely
 * structured pricing JSON into one readable line. getPricing walks the pricing element
 * recursively, keeps only per-million values and skips any key that mentions a thousand. The price
 * element is tried only when pricing yields empty text. Labels are built from the keys with unit
 * words stripped, then title-cased, and numeric values become dollar amounts. All helpers are
 * static and share only the StringBuilder passed down the recursion.
 */
package org.renvaren.app.lib.common.ai.gloo;

import com.google.gson.annotations.SerializedName;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import app.util.StringUtils;

public class GlooModel {
    @SerializedName("id")
    private String mId;
    @SerializedName("name")
    private String mName;
    @SerializedName("description")
    private String mDescription;
    @SerializedName("family")
    private String mFamily;
    @SerializedName("provider_id")
    private String mProviderId;
    /**
     * Both fields are kept as raw JSON so the pricing walk can read primitives, objects and arrays
     * alike.
     */
    @SerializedName("pricing")
    private JsonElement mPricing;
    @SerializedName("price")
    private JsonElement mPrice;
    @SerializedName("supports_tools")
    private boolean mSupportsTools;
    @SerializedName("supports_vision")
    private boolean mSupportsVision;
    @SerializedName("is_deprecated")
    private boolean mIsDeprecated;
    @SerializedName("deprecation_note")
    private String mDeprecationNote;

    public String getDeprecationNote() {
        return mDeprecationNote;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getFamily() {
        return mFamily;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    /**
     * Example: {"input_per_1m": 3, "output_per_1m": 15} yields "Input: $3, Output: $15". A bare
     * top-level number such as 2.5 yields "$2.5" with no label.
     */
    public String getPricing() {
        // An absent pricing field also gives empty text, because the walk returns at once on null.
        String pricing = getPricingText(mPricing);
        if (StringUtils.isEmpty(pricing)) {
            pricing = getPricingText(mPrice);
        }
        return pricing;
    }

    public String getProviderId() {
        return mProviderId;
    }

    public boolean isDeprecated() {
        return mIsDeprecated;
    }

    public boolean isSupportsTools() {
        return mSupportsTools;
    }

    public boolean isSupportsVision() {
        return mSupportsVision;
    }

    /**
     * Used for an object found under a million-price key. Every primitive inside is added, labeled
     * by its own key alone, and nested objects are flattened the same way. Arrays and JSON nulls
     * inside are skipped, and no thousand-key check is applied here.
     */
    private static void appendMillionPricingObjectText(StringBuilder pricing, JsonObject object) {
        for (Map.Entry entry : (Set<Map.Entry>) (Set) object.entrySet()) {
            JsonElement child = (JsonElement) entry.getValue();
            String key = (String) entry.getKey();
            if (child != null && child.isJsonPrimitive()) {
                appendPricingItem(pricing, getPricingLabel("", key), child);
            } else if (child != null && child.isJsonObject()) {
                appendMillionPricingObjectText(pricing, child.getAsJsonObject());
            }
        }
    }

    /**
     * Adds nothing when the value has no text, so an empty or non-primitive value leaves no stray
     * separator. Items after the first are preceded by ", ", and the "label: " part is omitted
     * when the label is empty.
     */
    private static void appendPricingItem(StringBuilder pricing, String label, JsonElement value) {
        String valueText = getPricingValue(value);
        if (StringUtils.hasText(valueText)) {
            if (pricing.length() > 0) {
                pricing.append(", ");
            }
            if (StringUtils.hasText(label)) {
                pricing.append(label).append(": ");
            }
            pricing.append(valueText);
        }
    }

    private static void appendPricingObjectText(StringBuilder pricing, String parentKey, JsonObject object) {
        for (Map.Entry pricingEntry : (Set<Map.Entry>) (Set) object.entrySet()) {
            appendPricingText(pricing, parentKey, (String) pricingEntry.getKey(), (JsonElement) pricingEntry.getValue());
        }
    }

    /**
     * Core of the recursive walk. Nulls and keys naming a thousand-token unit are dropped first.
     * Primitives are kept only under a million key or with no key at all. Arrays pass each item on
     * with the same keys. Objects under a million key are flattened, and other objects recurse
     * with a label.
     */
    private static void appendPricingText(StringBuilder pricing, String parentKey, String childKey, JsonElement value) {
        if (value == null || value.isJsonNull() || isThousandPriceKey(childKey)) {
            return;
        }

        if (value.isJsonPrimitive()) {
            if (isMillionPriceKey(childKey) || StringUtils.isEmpty(childKey)) {
                appendPricingItem(pricing, getPricingLabel(parentKey, childKey), value);
            }
        } else if (value.isJsonArray()) {
            for (JsonElement item : (Iterable<JsonElement>) value.getAsJsonArray()) {
                appendPricingText(pricing, parentKey, childKey, item);
            }
        } else if (value.isJsonObject()) {
            if (isMillionPriceKey(childKey)){
                appendMillionPricingObjectText(pricing, value.getAsJsonObject());
            } else {
                // getPricingLabel prefers the parent key, so the outermost non-empty label is
                // carried down. For example, {"text": {"input_per_1m": 3}} yields "Text: $3".
                appendPricingObjectText(pricing, getPricingLabel(parentKey, childKey), value.getAsJsonObject());
            }
        }
    }

    /**
     * BigDecimal normalizes the number, so "2.50" becomes "2.5" and "10.0" becomes "10". Text that
     * BigDecimal rejects is returned unchanged.
     */
    private static String formatPriceNumber(String value) {
        String numericValue = value;

        try {
            numericValue = new BigDecimal(numericValue).stripTrailingZeros().toPlainString();
        } catch (NumberFormatException e) {
            return numericValue;
        }

        return numericValue;
    }

    /**
     * Takes the parent key when it has text, otherwise the child key. It turns _ and - into
     * spaces, removes unit words (per 1m, million, token(s), price, cost, usd), collapses spaces
     * and title-cases the result. For example, input_cost_per_1m_tokens becomes "Input". If
     * nothing is left and the child key is a million key, as with per_1m, the label is "1M".
     */
    private static String getPricingLabel(String parentKey, String childKey) {
        String label = StringUtils.nullToEmpty(StringUtils.hasText(parentKey) ? parentKey : childKey)
                .replace('_', ' ')
                .replace('-', ' ')
                .replaceAll("(?i)\\b(per\\s*)?1\\s*m\\b", "")
                .replaceAll("(?i)\\bper\\s*million\\b", "")
                .replaceAll("(?i)\\bmillion\\b", "")
                .replaceAll("(?i)\\btokens?\\b", "")
                .replaceAll("(?i)\\bprice\\b", "")
                .replaceAll("(?i)\\bcost\\b", "")
                .replaceAll("(?i)\\busd\\b", "")
                .trim()
                .replaceAll("\\s+", " ");
        if (StringUtils.isEmpty(label) && isMillionPriceKey(childKey)) {
            label = "1M";
        }

        return toTitleCase(label);
    }

    private static String getPricingText(JsonElement pricing) {
        StringBuilder pricingText = new StringBuilder();
        appendPricingText(pricingText, "", "", pricing);
        return pricingText.toString();
    }

    /**
     * Only primitives produce text. JSON numbers always get a $ prefix, while strings get one only
     * when they look like plain decimals such as "0.50". Other strings, such as "free", pass
     * through unchanged.
     */
    private static String getPricingValue(JsonElement value) {
        String pricingValue = "";

        if (value != null && value.isJsonPrimitive()) {
            JsonPrimitive primitive = value.getAsJsonPrimitive();
            if (primitive.isNumber()) {
                pricingValue = "$" + formatPriceNumber(primitive.getAsString());
            }
            else {
                pricingValue = primitive.getAsString();
                if(isNumber(pricingValue)) {
                    pricingValue = "$" + formatPriceNumber(pricingValue);
                }
            }
        }

        return pricingValue;
    }

    /**
     * Compares after normalization, so 1M, per_1m, per-million and 1000000 all count.
     */
    private static boolean isMillionPriceKey(String key) {
        String normalizedKey = normalizePricingKey(key);
        return normalizedKey.contains("1m") || normalizedKey.contains("million") || normalizedKey.contains("1000000");
    }

    /**
     * Accepts only an optional minus sign, digits and an optional fraction. Forms like 1e3 or .5
     * are not treated as numbers.
     */
    private static boolean isNumber(String value) {
        return StringUtils.hasText(value) && value.trim().matches("-?\\d+(\\.\\d+)?");
    }

    /**
     * After normalization, any key containing 1k, thousand or 1000, such as per_1k_tokens, is
     * skipped by the walk.
     */
    private static boolean isThousandPriceKey(String key) {
        String normalizedKey = normalizePricingKey(key);
        return normalizedKey.contains("1k") || normalizedKey.contains("thousand") || normalizedKey.contains("1000");
    }

    /**
     * Lowercases the key and removes underscores, hyphens and spaces so key variants compare
     * alike. Null becomes empty.
     */
    private static String normalizePricingKey(String key) {
        return StringUtils.nullToEmpty(key).toLowerCase()
                .replace("_", "")
                .replace("-", "")
                .replace(" ", "");
    }

    /**
     * Uppercases only the first letter of each space-separated word and leaves the rest as is.
     * Empty words are dropped, so repeated spaces collapse.
     */
    private static String toTitleCase(String text) {
        StringBuilder titleCase = new StringBuilder();
        for (String word : StringUtils.nullToEmpty(text).split(" ")) {
            if (StringUtils.hasText(word)) {
                if (titleCase.length() > 0) {
                    titleCase.append(" ");
                }
                titleCase.append(Character.toUpperCase(word.charAt(0)));
                if (word.length() > 1) {
                    titleCase.append(word.substring(1));
                }
            }
        }
        return titleCase.toString();
    }
}
