/*
 * Covers ObjectToMapConvertor, which converts beans to maps and back through their getters and
 * setters and skips @NotMappable properties. It also covers XML round trips of a field-only class
 * with ObjectXMLUtil, and LoggingEqualsBuilder's reports of differing named values.
 */
package com.teltavo.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ObjectsTest {

    public static class Bean {
        private String name;
        private Integer count;
        private boolean active;
        private LocalDate day;
        private List<Integer> scores = new ArrayList<>();
        private String secret;

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public Integer getCount() { return count; }
        public void setCount(Integer count) { this.count = count; }
        public boolean isActive() { return active; }
        public void setActive(boolean active) { this.active = active; }
        public LocalDate getDay() { return day; }
        public void setDay(LocalDate day) { this.day = day; }
        public List<Integer> getScores() { return scores; }
        public void setScores(List<Integer> scores) { this.scores = scores; }
        @NotMappable
        public String getSecret() { return secret; }
        @NotMappable
        public void setSecret(String secret) { this.secret = secret; }
    }

    /**
     * Plain has only package-private fields and no accessors, and it is used for the XML round
     * trips.
     */
    public static class Plain {
        String label;
        int size;
        List<String> tags = new ArrayList<>();
    }

    private static Bean bean() {
        Bean bean = new Bean();
        bean.setName("n");
        bean.setCount(3);
        bean.setActive(true);
        bean.setScores(Arrays.asList(1, 2));
        bean.setSecret("s");
        return bean;
    }

    @Test
    void objectsBecomeMaps() {
        // toMap keeps properties whose value is null, such as day, and names the boolean from
        // isActive as "active". toStringMap leaves out null values.
        Map<String, Object> map = ObjectToMapConvertor.toMap(bean());
        assertEquals("n", map.get("name"));
        assertEquals(3, map.get("count"));
        assertEquals(true, map.get("active"));
        assertEquals(Arrays.asList(1, 2), map.get("scores"));
        assertTrue(map.containsKey("day"));
        assertFalse(map.containsKey("secret"));

        Map<String, String> strings = ObjectToMapConvertor.toStringMap(bean());
        assertEquals("3", strings.get("count"));
        assertFalse(strings.containsKey("day"));

        // toStringMultimap turns a list property into one string entry per element.
        Multimap<String, String> multimap = ObjectToMapConvertor.toStringMultimap(bean());
        assertEquals(Arrays.asList("1", "2"), multimap.get("scores"));
        assertEquals(Arrays.asList("true"), multimap.get("active"));
    }

    @Test
    void mapsFillObjects() {
        Map<String, Object> values = new HashMap<>();
        values.put("name", "m");
        values.put("count", 4);
        values.put("day", null);
        values.put("unknown", "x");
        values.put("secret", "leak");
        // fromMap ignores the unknown key and the secret key, and it accepts a null value.
        Bean filled = (Bean) ObjectToMapConvertor.fromMap(new Bean(), values);
        assertEquals("m", filled.getName());
        assertEquals(Integer.valueOf(4), filled.getCount());
        assertNull(filled.getSecret());
        Bean copy = (Bean) ObjectToMapConvertor.fromMap(new Bean(), ObjectToMapConvertor.toMap(bean()));
        assertTrue(copy.isActive());
        assertEquals(Arrays.asList(1, 2), copy.getScores());

        Multimap<String, String> strings = ArrayListMultimap.create();
        strings.put("name", "z");
        strings.put("count", "7");
        strings.put("active", "true");
        strings.put("day", "2020-01-02");
        strings.put("scores", "5");
        strings.put("scores", "6");
        strings.put("secret", "hidden");
        // count receives "7" and then "not a number", and the test expects 7. The text
        // "2020-01-02" becomes a LocalDate, and the two scores values become Integers.
        strings.put("count", "not a number");
        Bean typed = (Bean) ObjectToMapConvertor.fromStringMultimap(new Bean(), strings);
        assertEquals("z", typed.getName());
        assertEquals(Integer.valueOf(7), typed.getCount());
        assertTrue(typed.isActive());
        assertEquals(new LocalDate(2020, 1, 2), typed.getDay());
        assertEquals(Arrays.asList(5, 6), typed.getScores());
        assertNull(typed.getSecret());
    }

    @Test
    void objectsRoundTripThroughXml(@TempDir Path dir) throws Exception {
        Plain plain = new Plain();
        plain.label = "x<y";
        plain.size = 2;
        plain.tags.add("t");

        // The compact form has no line breaks. The pretty form indents by two spaces and escapes <
        // as &lt;.
        String compact = ObjectXMLUtil.toXML(plain);
        assertFalse(compact.contains("\n"));
        assertTrue(ObjectXMLUtil.toXMLPretty(plain).contains("\n  <label>x&lt;y</label>"));
        Plain back = ObjectXMLUtil.fromXML(Plain.class, compact);
        assertEquals("x<y", back.label);
        assertEquals(2, back.size);
        assertEquals(Arrays.asList("t"), back.tags);

        File file = dir.resolve("plain.xml").toFile();
        ObjectXMLUtil.toXMLFile(plain, file.getPath());
        // The untyped fromXML still returns a Plain, so the written XML carries its type.
        Object read = ObjectXMLUtil.fromXML(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals("x<y", ((Plain) read).label);
    }

    @Test
    void loggingEqualsBuilderNamesTheDifferences() {
        // append records a name with its two values, and validate reports whether they all match.
        // The difference listing follows append order in the format shown. toString() lists every
        // first value, the equal ones included. After remove drops the differing names, the values
        // are equal again.
        LoggingEqualsBuilder builder = new LoggingEqualsBuilder();
        builder.append("same", 1, 1);
        assertTrue(builder.validate().areEquals());
        assertTrue(builder.validate().toString("old", "new", false).startsWith("old and new parameters are equals"));

        builder.append("price", 1.5, 2.5);
        builder.append("name", "a", "b");
        LoggingEqualsBuilder.LoggingEqualsBuilderResults results = builder.validate();
        assertFalse(results.areEquals());
        assertEquals("Parameters differing (old, new) : \n   price : (1.5, 2.5)\n   name : (a, b)\n",
                     results.toString("old", "new", false));
        assertTrue(results.toString().contains("first parameters : {same=1, price=1.5, name=a}"));

        builder.remove("price");
        builder.remove("name");
        assertTrue(builder.validate().areEquals());
    }
}
