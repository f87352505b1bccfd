import edu.mit.jgss.swig.gss_OID_desc;
import edu.mit.jgss.swig.gss_buffer_desc;

/**
 * The GSS-API binding in short: the Kerberos v5 mechanism OID from its string and from its DER
 * bytes, both printed and compared, and a string put through a buffer.
 */
public class GssExample {
    public static void main(String[] args) {
        gss_OID_desc fromString = new gss_OID_desc("1.2.840.113554.1.2.2");
        gss_OID_desc fromDer = new gss_OID_desc(new byte[] {
                0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x12, 0x01, 0x02, 0x02});
        System.out.println("from string: " + fromString.toDotString() + "  " + fromString);
        System.out.println("from DER:    " + fromDer.toDotString() + "  " + fromDer);
        System.out.println("equal: " + (fromDer.equals(fromString.toDotString()) == 1));

        gss_buffer_desc buffer = new gss_buffer_desc("hello, GSS-API");
        System.out.println("buffer: \"" + buffer + "\", length " + buffer.getLength());
        fromString.delete();
        fromDer.delete();
        buffer.delete();
    }
}
