/*
 * Tests the Java side of gss_OID_desc, gss_OID_set_desc and gss_buffer_desc. It builds OIDs from
 * dotted text or raw bytes and converts them back, and it covers the length and value fields.
 * equals here returns an int: 1 on a match and 0 otherwise, including for text that is not an OID.
 * Each test deletes what it made, and the first expects a second delete of the same object not to
 * throw.
 */
package edu.mit.jgss.swig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class GssStructsTest {
    private static final String KRB5 = "1.2.840.113554.1.2.2";
    /**
     * The tests expect these nine bytes to read back as KRB5.
     */
    private static final byte[] KRB5_DER = {0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x12, 0x01, 0x02, 0x02};

    @Test
    public void oidFromStringAndFromDerAgree() {
        gss_OID_desc fromString = new gss_OID_desc(KRB5);
        gss_OID_desc fromDer = new gss_OID_desc(KRB5_DER);
        // getLength counts the encoded bytes, nine, not the characters of the dotted text.
        assertEquals(9, fromString.getLength());
        assertEquals(KRB5, fromString.toDotString());
        assertEquals(KRB5, fromDer.toDotString());
        assertEquals("{ 1 2 840 113554 1 2 2 }", fromDer.toString());
        assertEquals(1, fromDer.equals(KRB5));
        assertEquals(0, fromDer.equals("1.2.840.113554.1.2.3"));
        assertEquals(0, fromDer.equals("not an oid"));
        fromString.delete();
        fromDer.delete();
        fromDer.delete();
    }

    @Test
    public void stringThatNamesNoOidIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> new gss_OID_desc("no such oid"));
    }

    @Test
    public void elementsRoundTripEveryByte() {
        gss_OID_desc oid = new gss_OID_desc();
        // ISO-8859-1 maps each byte to one char, so the string carries all nine bytes unchanged,
        // including those above 0x7f.
        String bytes = new String(KRB5_DER, java.nio.charset.StandardCharsets.ISO_8859_1);
        oid.setElements(bytes);
        oid.setLength(bytes.length());
        assertEquals(bytes, oid.getElements());
        assertEquals(KRB5, oid.toDotString());
    }

    @Test
    public void setCountsAndIndexesItsElements() {
        gss_OID_set_desc set = new gss_OID_set_desc();
        // An empty set returns null for element 0 rather than throwing.
        assertNull(set.getElement(0));
        gss_OID_desc first = new gss_OID_desc(KRB5);
        set.setElements(first);
        set.setCount(1);
        assertEquals(1, set.getCount());
        assertEquals(KRB5, set.getElement(0).toDotString());
        assertEquals(KRB5, set.getElements().toDotString());
        set.getElement(0).delete();
        // first still reads back after the element reached through the set was deleted.
        assertEquals(KRB5, first.toDotString());
        set.delete();
        first.delete();
    }

    @Test
    public void bufferHoldsItsStringAndLength() {
        gss_buffer_desc buffer = new gss_buffer_desc("héllo");
        assertEquals("héllo", buffer.toString());
        assertEquals("héllo", buffer.getValue());
        // é takes two bytes in UTF-8, so five characters give a length of 6.
        assertEquals(6, buffer.getLength());
        buffer.setValue("abc");
        buffer.setLength(2);
        // A length of 2 trims what toString shows to "ab", while getValue still returns the whole
        // "abc".
        assertEquals("ab", buffer.toString());
        assertEquals("abc", buffer.getValue());
        buffer.delete();
        // A buffer built with no argument has no value.
        assertNull(new gss_buffer_desc().getValue());
    }
}
