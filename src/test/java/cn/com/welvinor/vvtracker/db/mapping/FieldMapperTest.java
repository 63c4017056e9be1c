/*
 * Checks FieldMapper in both directions on a small bean. Row text goes in through the setters,
 * converted by field type, and values come back out through the getters as column values. Each
 * mapper is wired by hand with a field, getter and setter found by reflection.
 */
package cn.com.welvinor.vvtracker.db.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class FieldMapperTest {

    public static class Visit {
        private int count;
        private boolean vip;
        private Date seen;
        /**
         * A non-null start value, so the second test can see a null clear it.
         */
        private String note = "none";

        public int getCount() { return count; }
        public void setCount(int count) { this.count = count; }
        public boolean isVip() { return vip; }
        public void setVip(boolean vip) { this.vip = vip; }
        public Date getSeen() { return seen; }
        public void setSeen(Date seen) { this.seen = seen; }
        public String getNote() { return note; }
        public void setNote(String note) { this.note = note; }
    }

    private static FieldMapper mapper(String name, String column, Class<?> type, String getter, String setter)
            throws Exception {
        FieldMapper m = new FieldMapper();
        m.setName(name);
        m.setColumn(column);
        m.setType(type);
        m.setField(Visit.class.getDeclaredField(name));
        m.setGetter(Visit.class.getMethod(getter));
        // getMethod needs the exact parameter type, so primitive fields pass int.class or
        // boolean.class, not their wrappers.
        m.setSetter(Visit.class.getMethod(setter, type));
        return m;
    }

    @Test
    public void mapsARowIntoAnObjectAndBackIntoColumns() throws Exception {
        FieldMapper count = mapper("count", "visit_count", int.class, "getCount", "setCount");
        FieldMapper vip = mapper("vip", "is_vip", boolean.class, "isVip", "setVip");
        FieldMapper seen = mapper("seen", "seen_at", Date.class, "getSeen", "setSeen");
        Visit visit = new Visit();

        // Number text, "1" and text in the time stamp pattern are expected to become an int, true
        // and a Date.
        count.setValue(visit, "42");
        vip.setValue(visit, "1");
        seen.setValue(visit, "2026-12-12 08:30:00");

        assertEquals(42, visit.getCount());
        assertTrue(visit.isVip());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-12-12 08:30:00"), visit.getSeen());
        // The int comes back boxed as an Integer.
        Integer back = count.getValue(visit);
        assertEquals(Integer.valueOf(42), back);
        // The Date is expected to turn back into exactly the text it was set from, paired with the
        // mapper's column name.
        ColumnValue column = new ColumnValue(seen.getColumn(), seen.getValue(visit));
        assertEquals("seen_at", column.getName());
        assertEquals("2026-12-12 08:30:00", column.getValue());
    }

    @Test
    public void badTextLeavesTheFieldAndNullClearsIt() throws Exception {
        FieldMapper count = mapper("count", "visit_count", int.class, "getCount", "setCount");
        FieldMapper vip = mapper("vip", "is_vip", boolean.class, "isVip", "setVip");
        FieldMapper note = mapper("note", "note", String.class, "getNote", "setNote");
        Visit visit = new Visit();
        visit.setCount(5);
        visit.setVip(true);

        // Unparseable number text must leave the old 5 in place. "true" is expected to set vip to
        // false, so the expected boolean reading accepts "1", not the word.
        count.setValue(visit, "not a number");
        vip.setValue(visit, "true");
        note.setValue(visit, null);

        assertEquals(5, visit.getCount());
        assertEquals(false, visit.isVip());
        assertNull(visit.getNote());
    }
}
