// Stand-in for the host platform's database: the tables of one JSON data file, held in memory.
package kd.bos.orm;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class DataStore {

    private static long user;
    private static long org;
    private static Map<String, List<DynamicObject>> tables = new HashMap<>();
    /** Per entity and entry key: one row per entry, holding its bill's values and that entry. */
    private static Map<String, Map<String, List<DynamicObject>>> entries = new HashMap<>();

    private DataStore() {
    }

    /** Reads {"user": 1, "org": 100, "tables": {"entity": [row, …]}}. */
    public static void load(Path file) throws IOException {
        JsonNode root = new ObjectMapper().readTree(file.toFile());
        Map<String, List<DynamicObject>> loaded = new HashMap<>();
        Map<String, Map<String, List<DynamicObject>>> loadedEntries = new HashMap<>();
        for (Iterator<Map.Entry<String, JsonNode>> it = root.path("tables").fields(); it.hasNext();) {
            Map.Entry<String, JsonNode> table = it.next();
            List<DynamicObject> rows = new ArrayList<>();
            Map<String, List<DynamicObject>> entryRows = new HashMap<>();
            for (JsonNode row : table.getValue()) {
                Map<String, Object> values = values(row);
                rows.add(new DynamicObject(values));
                values.forEach((key, value) -> {
                    if (value instanceof DynamicObjectCollection) {
                        for (DynamicObject entry : (DynamicObjectCollection) value) {
                            Map<String, Object> entryValues = new LinkedHashMap<>(values);
                            entryValues.put(key, entry);
                            entryRows.computeIfAbsent(key, k -> new ArrayList<>()).add(new DynamicObject(entryValues));
                        }
                    }
                });
            }
            loaded.put(table.getKey(), rows);
            loadedEntries.put(table.getKey(), entryRows);
        }
        user = root.path("user").asLong();
        org = root.path("org").asLong();
        tables = loaded;
        entries = loadedEntries;
    }

    public static long user() {
        return user;
    }

    public static long org() {
        return org;
    }

    public static List<DynamicObject> rows(String entity) {
        return tables.getOrDefault(entity, List.of());
    }

    /** The rows a query reads: one per entry when it names a path into an entry collection, else one per bill. */
    public static List<DynamicObject> rows(String entity, String query) {
        for (Map.Entry<String, List<DynamicObject>> entry : entries.getOrDefault(entity, Map.of()).entrySet()) {
            if (Pattern.compile("(^|[^\\w.])" + entry.getKey() + "\\.").matcher(query).find()) {
                return entry.getValue();
            }
        }
        return rows(entity);
    }

    /** A property of a row as a query sees it: a reference reads as its id. */
    public static Object read(DynamicObject row, String path) {
        Object value = row.get(path);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static Map<String, Object> values(JsonNode node) {
        Map<String, Object> values = new LinkedHashMap<>();
        node.fields().forEachRemaining(field -> values.put(field.getKey(), convert(field.getValue())));
        return values;
    }

    private static Object convert(JsonNode node) {
        if (node.isObject()) {
            return new DynamicObject(values(node));
        }
        if (node.isArray()) {
            DynamicObjectCollection collection = new DynamicObjectCollection();
            node.forEach(element -> collection.add((DynamicObject) convert(element)));
            return collection;
        }
        if (node.isIntegralNumber()) {
            return node.asLong();
        }
        if (node.isNumber()) {
            return new BigDecimal(node.asText());
        }
        if (node.isTextual()) {
            return toDate(node.asText());
        }
        return node.isBoolean() ? node.asBoolean() : null;
    }

    private static Object toDate(String text) {
        String pattern = text.matches("\\d{4}-\\d{2}-\\d{2}") ? "yyyy-MM-dd"
                : text.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}") ? "yyyy-MM-dd HH:mm:ss" : null;
        try {
            return pattern == null ? text : new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            return text;
        }
    }
}
