/*
 * Wraps a Jackson JsonNode so that navigation results come back wrapped again, and adds
 * null-tolerant and throwing readers for ints, longs, doubles, booleans, text and dates. Most
 * methods delegate straight to the held node; get, path, at, findPath, with, withArray, iterator,
 * elements and fields re-wrap what they return, so a caller can chain lookups and stay in this
 * type. The opt* readers first ask isMissingOrNullOrEmptyNodeString and return absent for such
 * nodes, otherwise they call the matching *OrThrow reader. The *OrThrow readers parse the node's
 * text, so numbers stored as JSON strings are read the same as real numbers.
 */
package com.solvalor.barcelona.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonPointer;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.fasterxml.jackson.databind.util.ISO8601DateFormat;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;
import com.welvotec.library.logging.Log;
import com.solvalor.barcelona.requests.JSONFetch;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Convenience class for working with JsonNodes. A wrapper for JsonNode providing a few helpful
 * methods.
 */
public class DecoratedJsonNode {
    /**
     * Shared Guava function used by the iterator transforms and by field entries to wrap each
     * child node as it is reached; it keeps no state, so one instance serves every caller.
     */
    protected static final Function<JsonNode, DecoratedJsonNode> DECORATED_JSON_NODE_FUNCTION =
            new Function<JsonNode, DecoratedJsonNode>() {
                @Override
                public DecoratedJsonNode apply(JsonNode input) {
                    return decorate(input);
                }
            };

    /**
     * No null check: Jackson's get returns null for an absent field or index, so a wrapper may
     * hold null, and most delegating calls on it then throw NullPointerException. path and at
     * return a MissingNode instead, which the opt* readers treat as absent.
     */
    public static DecoratedJsonNode decorate(JsonNode input) {
        return new DecoratedJsonNode(input);
    }

    /**
     * The only state; every delegating method reads it and nothing reassigns it after
     * construction.
     */
    private JsonNode node;

    private DecoratedJsonNode(JsonNode node) {
        this.node = node;
    }

    /**
     * Converts the whole tree through the shared mapper from JSONFetch into a raw HashMap, so
     * nested objects and arrays come back as the mapper's default Java collections; a non-object
     * node fails conversion.
     */
    public HashMap<String, Object> objectAsHashMap() throws JsonProcessingException {
        return JSONFetch.INSTANCE.getObjectMapper().treeToValue(getOriginalNode(),
                HashMap.class);
    }

    /**
     * Recursive test: a leaf counts as empty when it is missing, null or has empty text, and a
     * container counts as empty when all its children do. Example: {"a":"","b":{"c":null}} is
     * empty, while {"a":[0]} is not because the number 0 reads as the text "0".
     */
    private boolean isDictNodeEmpty() {
        Iterator<DecoratedJsonNode> i = elements();
        for (; i.hasNext(); ) {
            DecoratedJsonNode node = i.next();
            if (node.isValueNode()) {
                if (!node.isMissingOrNullOrEmptyNodeString()) {
                    return false;
                }
            } else {
                // Recurses into nested objects and arrays; a container with no children returns
                // true on its first check, ending that branch.
                if (!node.isDictNodeEmpty()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns the held instance itself, so changes made through it show in this wrapper too.
     */
    public JsonNode getOriginalNode() {
        return node;
    }

    /**
     * asText("") returns the default for missing and null nodes, so the last check sees empty text
     * both for those nodes and for a real empty string.
     */
    public boolean isMissingOrNullOrEmptyNodeString() {
        return isMissingNode() ||
                isNull() ||
                asText("").equals("");
    }

    /**
     * Unlike the string test, this looks through containers, so an object whose leaves are all
     * blank also counts as empty.
     */
    public boolean isMissingOrNullOrEmptyNodeDict() {
        return isMissingNode() ||
                isNull() ||
                isDictNodeEmpty();

    }

    /**
     * asText(null) gives null for missing and null nodes, so they fail with NullPointerException
     * from checkNotNull; text like "12.0" or "abc" fails with NumberFormatException.
     */
    public int asIntOrThrow() {
        return Integer.parseInt(Preconditions.checkNotNull(this.asText(null)));
    }

    /**
     * Same null handling as asIntOrThrow; Double.parseDouble also accepts exponent forms such as
     * "1e3".
     */
    public double asDoubleOrThrow() {
        return Double.parseDouble(Preconditions.checkNotNull(this.asText(null)));
    }

    /**
     * Returns absent only for missing, null or blank nodes; a non-numeric value still throws, so
     * absent never hides a bad value.
     */
    public Optional<Double> optDoubleOrThrow() {

        if (this.isMissingOrNullOrEmptyNodeString()) {
            return Optional.absent();
        } else {
            return Optional.of(this.asDoubleOrThrow());
        }
    }

    public Optional<Integer> optIntegerOrThrow() {

        if (this.isMissingOrNullOrEmptyNodeString()) {
            return Optional.absent();
        } else {
            return Optional.of(this.asIntOrThrow());
        }
    }

    public long asLongOrThrow() {
        // A missing or null node throws NullPointerException here, before any parsing is tried.
        String longNumberAsString = Preconditions.checkNotNull(this.asText(null));
        long longNumber;
        try {
            // Integer text such as "42" is parsed exactly; text like "1.5E3" or "2.9" throws and
            // falls through to the double parse in the catch block.
            longNumber = Long.parseLong(longNumberAsString);
        } catch (NumberFormatException e) {
            //Sometimes numbers don't come back in integer notation. Let's try
            //double notation
            longNumber = (long) Double.parseDouble(longNumberAsString);
        }
        // Via the double fallback, "1.5E3" gives 1500 and "2.9" truncates to 2; text the double
        // parse also rejects still throws NumberFormatException.
        return longNumber;
    }

    /**
     * Only a non-null check can fail: Boolean.parseBoolean returns true for "true" in any letter
     * case and false for any other text, such as "yes" or "1".
     */
    public boolean asBooleanOrThrow() {
        return Boolean.parseBoolean(Preconditions.checkNotNull(this.asText(null)));
    }

    /**
     * Missing, null or blank give absent; other text goes to asLongOrThrow and so may still throw.
     */
    public Optional<Long> optLongOrThrow() {

        if (this.isMissingOrNullOrEmptyNodeString()) {
            return Optional.absent();
        } else {
            return Optional.of(this.asLongOrThrow());
        }
    }

    public Optional<Boolean> optBooleanOrThrow() {

        if (this.isMissingOrNullOrEmptyNodeString()) {
            return Optional.absent();
        } else {
            return Optional.of(this.asBooleanOrThrow());
        }
    }

    /**
     * Throws NullPointerException for missing and null nodes; an empty string is returned as is.
     */
    public String asTextOrThrow() {
        return Preconditions.checkNotNull(this.asText(null));
    }

    /**
     * The no-argument asText is reached only after the blank check, so an empty result never comes
     * back as present.
     */
    public Optional<String> optText() {
        if (this.isMissingOrNullOrEmptyNodeString()) {
            return Optional.absent();
        } else {
            return Optional.of(this.asText());
        }
    }

    /**
     * Tries Jackson's ISO8601DateFormat first, then a zone-less pattern, returning the first that
     * parses as a UTC DateTime; throws NullPointerException for missing or null nodes and
     * IllegalArgumentException when neither format parses.
     */
    public DateTime asDateOrThrow() {

        String dateAsString = Preconditions.checkNotNull(this.asText(null));
        // Both formats are created on every call, so no SimpleDateFormat instance is shared
        // between threads.
        DateFormat simpleISO8601DateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        DateFormat barcelonaISO8601DateFormat = new ISO8601DateFormat();
        //TODO: Is there a better way to parse ISO8601?
        ArrayList<DateFormat> dateFormats = new ArrayList<>();
        // Order matters: the fuller ISO format goes first, and the plain pattern is only a
        // fallback for text that format rejects.
        dateFormats.add(barcelonaISO8601DateFormat);
        dateFormats.add(simpleISO8601DateFormat);

        for (DateFormat dateFormat : dateFormats) {
            try {
                // Setting GMT makes zone-less text such as "2020-01-02T03:04:05" read as UTC
                // rather than in the JVM's default zone.
                dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                Date date = dateFormat.parse(dateAsString);
                // Pins the result to UTC whatever zone the input text carried; the instant itself
                // is unchanged.
                DateTime dateTime = new DateTime(date, DateTimeZone.UTC);
                Log.d("");
                return dateTime;
            } catch (ParseException e) {
                Log.d("");
            }
        }
        // Reached only when every format threw ParseException.
        throw new IllegalArgumentException("Unparseable date: " + dateAsString);
    }

    /**
     * Unlike the numeric opt* readers, this never throws: unparseable text also gives absent.
     */
    public Optional<DateTime> optDate() {

        if (this.isMissingOrNullOrEmptyNodeString()) {
            return Optional.absent();
        } else {
            // Catches any exception, not just parse errors, so every failure inside asDateOrThrow
            // comes back as absent.
            try {
                return Optional.of(this.asDateOrThrow());
            } catch (Exception e) {
                //In case we have a parse error when passing date, return absent
                return Optional.absent();
            }
        }
    }


    //
    // Spoofed Methods
    // These mirror the JsonNode method declarations and delegate to the inner JsonNode,
    // wrapping returned nodes where appropriate.
    //

    public <T extends JsonNode> T deepCopy() {
        // Returns the plain Jackson copy, not a wrapper; re-wrap it with decorate if needed.
        return node.deepCopy();
    }

    public JsonNodeType getNodeType() {
        return node.getNodeType();
    }

    public List<String> findValuesAsText(String fieldName, List<String> foundSoFar) {
        return node.findValuesAsText(fieldName, foundSoFar);
    }

    public boolean isPojo() {
        return node.isPojo();
    }

    public boolean isBoolean() {
        return node.isBoolean();
    }

    public String asText(String defaultValue) {
        return node.asText(defaultValue);
    }

    public boolean isTextual() {
        return node.isTextual();
    }

    public boolean isDouble() {
        return node.isDouble();
    }

    public boolean hasNonNull(int index) {
        return node.hasNonNull(index);
    }

    /**
     * Jackson's withArray changes the held tree, adding an empty array under the name when none
     * exists.
     */
    public DecoratedJsonNode withArray(String propertyName) {
        return decorate(node.withArray(propertyName));
    }

    public Number numberValue() {
        return node.numberValue();
    }

    public float floatValue() {
        return node.floatValue();
    }

    public List<JsonNode> findValues(String fieldName, List<JsonNode> foundSoFar) {
        return node.findValues(fieldName, foundSoFar);
    }

    public boolean isFloatingPointNumber() {
        return node.isFloatingPointNumber();
    }

    public List<JsonNode> findParents(String fieldName, List<JsonNode> foundSoFar) {
        return node.findParents(fieldName, foundSoFar);
    }

    /**
     * Wraps lazily, one new wrapper per element as the iterator advances, so children are not
     * copied up front.
     */
    public Iterator<DecoratedJsonNode> iterator() {
        return Iterators.transform(node.iterator(), DECORATED_JSON_NODE_FUNCTION);
    }

    /**
     * Searches the subtree for the first matching field; when none matches, Jackson gives a
     * MissingNode rather than null.
     */
    public DecoratedJsonNode findPath(String fieldName) {
        return decorate(node.findPath(fieldName));
    }

    public void serializeWithType(JsonGenerator jg, SerializerProvider provider, TypeSerializer typeSer) throws IOException {
        node.serializeWithType(jg, provider, typeSer);
    }

    public long asLong(long defaultValue) {
        return node.asLong(defaultValue);
    }

    /**
     * May wrap null when the field is absent; use path for a MissingNode instead.
     */
    public DecoratedJsonNode get(String fieldName) {
        return decorate(node.get(fieldName));
    }

    public boolean isNumber() {
        return node.isNumber();
    }

    public JsonToken asToken() {
        return node.asToken();
    }

    public boolean isShort() {
        return node.isShort();
    }

    public BigDecimal decimalValue() {
        return node.decimalValue();
    }

    public DecoratedJsonNode get(int index) {
        return decorate(node.get(index));
    }

    public Iterator<String> fieldNames() {
        return node.fieldNames();
    }

    public double doubleValue() {
        return node.doubleValue();
    }

    /**
     * DO NOT USE THIS METHOD.
     * <p/>
     * You probably want asTextOrThrow() or optText()
     */
    public String asText() {
        // optText calls this only after its blank check, so a present result is never empty.
        return node.asText();
    }

    public boolean booleanValue() {
        return node.booleanValue();
    }

    public boolean isNull() {
        return node.isNull();
    }

    public boolean canConvertToLong() {
        return node.canConvertToLong();
    }

    /**
     * Takes a JSON Pointer expression such as "/items/0/name"; an unmatched pointer yields a
     * MissingNode, never null.
     */
    public DecoratedJsonNode at(String jsonPtrExpr) {
        return decorate(node.at(jsonPtrExpr));
    }

    public boolean isArray() {
        return node.isArray();
    }

    public byte[] binaryValue() throws IOException {
        return node.binaryValue();
    }

    public int asInt(int defaultValue) {
        return node.asInt(defaultValue);
    }

    /**
     * Each entry is a read-only view; no Map.Entry is copied out of the tree.
     */
    public Iterator<Map.Entry<String, DecoratedJsonNode>> fields() {
        return Iterators.transform(node.fields(), new Function<Map.Entry<String, JsonNode>, Map.Entry<String, DecoratedJsonNode>>() {
            @Override
            public Map.Entry<String, DecoratedJsonNode> apply(final Map.Entry<String, JsonNode> input) {
                return new Map.Entry<String, DecoratedJsonNode>() {
                    @Override
                    public String getKey() {
                        return input.getKey();
                    }

                    @Override
                    public DecoratedJsonNode getValue() {
                        // Wraps on every call, so two getValue calls give distinct wrappers that
                        // still compare equal through equals.
                        return DECORATED_JSON_NODE_FUNCTION.apply(input.getValue());
                    }

                    @Override
                    public DecoratedJsonNode setValue(DecoratedJsonNode value) {
                        // Entries cannot replace values; change the tree through getOriginalNode
                        // instead.
                        throw new UnsupportedOperationException();
                    }
                };
            }
        });
    }

    public boolean asBoolean(boolean defaultValue) {
        return node.asBoolean(defaultValue);
    }

    public boolean isContainerNode() {
        return node.isContainerNode();
    }

    public boolean isInt() {
        return node.isInt();
    }

    public boolean has(String fieldName) {
        return node.has(fieldName);
    }

    public DecoratedJsonNode path(int index) {
        return decorate(node.path(index));
    }

    public boolean isObject() {
        return node.isObject();
    }

    public double asDouble() {
        return node.asDouble();
    }

    public boolean has(int index) {
        return node.has(index);
    }

    public DecoratedJsonNode at(JsonPointer ptr) {
        return decorate(node.at(ptr));
    }

    /**
     * Like withArray, Jackson adds an empty object under the name when none exists, changing the
     * held tree.
     */
    public DecoratedJsonNode with(String propertyName) {
        return decorate(node.with(propertyName));
    }

    public boolean isMissingNode() {
        return node.isMissingNode();
    }

    public boolean isBigInteger() {
        return node.isBigInteger();
    }

    public boolean isFloat() {
        return node.isFloat();
    }

    /**
     * Used by isDictNodeEmpty to walk children; for a leaf node Jackson gives an empty iterator.
     */
    public Iterator<DecoratedJsonNode> elements() {
        return Iterators.transform(node.elements(), DECORATED_JSON_NODE_FUNCTION);
    }

    public boolean hasNonNull(String fieldName) {
        return node.hasNonNull(fieldName);
    }

    public void serialize(JsonGenerator jg, SerializerProvider provider) throws IOException {
        node.serialize(jg, provider);
    }

    public List<String> findValuesAsText(String fieldName) {
        return node.findValuesAsText(fieldName);
    }

    public boolean isEmpty(SerializerProvider serializers) {
        return node.isEmpty(serializers);
    }

    public short shortValue() {
        return node.shortValue();
    }

    public int asInt() {
        return node.asInt();
    }

    public long asLong() {
        return node.asLong();
    }

    public JsonParser.NumberType numberType() {
        return node.numberType();
    }

    public boolean isBigDecimal() {
        return node.isBigDecimal();
    }

    /**
     * Returns a MissingNode wrapper for an absent field, which the opt* readers report as absent.
     */
    public DecoratedJsonNode path(String fieldName) {
        return decorate(node.path(fieldName));
    }

    public boolean canConvertToInt() {
        return node.canConvertToInt();
    }

    public String textValue() {
        return node.textValue();
    }

    public boolean isLong() {
        return node.isLong();
    }

    public List<JsonNode> findValues(String fieldName) {
        return node.findValues(fieldName);
    }

    public boolean isIntegralNumber() {
        return node.isIntegralNumber();
    }

    public JsonParser traverse(ObjectCodec codec) {
        return node.traverse(codec);
    }

    public JsonParser traverse() {
        return node.traverse();
    }

    public int intValue() {
        return node.intValue();
    }

    public boolean asBoolean() {
        return node.asBoolean();
    }

    public boolean isValueNode() {
        return node.isValueNode();
    }

    public List<JsonNode> findParents(String fieldName) {
        return node.findParents(fieldName);
    }

    public boolean isBinary() {
        return node.isBinary();
    }

    public BigInteger bigIntegerValue() {
        return node.bigIntegerValue();
    }

    public long longValue() {
        return node.longValue();
    }

    public int size() {
        return node.size();
    }

    /**
     * Returns the raw Jackson node, or null when no field matches, unlike findPath.
     */
    public JsonNode findValue(String fieldName) {
        return node.findValue(fieldName);
    }

    public double asDouble(double defaultValue) {
        return node.asDouble(defaultValue);
    }

    public JsonNode findParent(String fieldName) {
        return node.findParent(fieldName);
    }

    //
    // Overridden Object methods.
    //

    @Override
    public boolean equals(Object o) {
        // Two wrappers are equal when their held nodes are equal by Jackson's deep equality, even
        // when they are different wrapper instances.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DecoratedJsonNode that = (DecoratedJsonNode) o;

        // Handles a wrapper built around null, so such wrappers equal each other and nothing else.
        return node != null ? node.equals(that.node) : that.node == null;
    }

    @Override
    public int hashCode() {
        // Kept in line with equals: equal held nodes give equal hashes, and a null node hashes to
        // 0.
        return node != null ? node.hashCode() : 0;
    }
}
