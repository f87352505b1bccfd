/*
 * Declares the native entry points for OID descriptors, OID sets and buffers, and loads the
 * library behind them when the class is first used. Each struct is allocated by a new_* call that
 * returns its native address, freed by its delete_* call, and read or written by getters and
 * setters. Those getters and setters take the address together with the proxy that holds it.
 */
package edu.mit.jgss.swig;

import java.io.File;

/**
 * The JNI side of the GSS-API structures, in the SWIG pattern: each struct lives in native memory
 * and is passed as a pointer held in a long, beside its proxy object. The native side is
 * src/main/c/gsswrapper.c against the system's GSS-API (libgssapi_krb5); the build puts
 * libgsswrapper.so beside these classes.
 */
public class gsswrapperJNI {
  static {
    // The library search path is tried first; if no gsswrapper library is found there, the file
    // beside this class's output location is loaded instead.
    try {
      System.loadLibrary("gsswrapper");
    } catch (UnsatisfiedLinkError e) {
      try {
        // The code source location is the directory or archive this class came from; going through
        // a URI decodes escaped characters such as spaces in the path.
        File classes = new File(gsswrapperJNI.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // If this fallback load fails too, its own UnsatisfiedLinkError propagates rather than the
        // first one.
        System.load(new File(classes, "libgsswrapper.so").getAbsolutePath());
      } catch (java.net.URISyntaxException uriError) {
        // A malformed location rethrows the original link error, so the failure still names the
        // missing library.
        throw e;
      }
    }
  }

  /**
   * An OID descriptor can be allocated empty, from a string or from raw bytes; each variant
   * returns the native address as a long.
   */
  public final static native long new_gss_OID_desc__SWIG_0();
  public final static native long new_gss_OID_desc__SWIG_1(String jarg1);
  public final static native long new_gss_OID_desc__SWIG_2(byte[] jarg1);
  public final static native void delete_gss_OID_desc(long jarg1);
  /**
   * The proxy is passed beside its pointer, as SWIG does, so the Java object stays reachable while
   * native code uses its memory.
   */
  public final static native void gss_OID_desc_length_set(long jarg1, gss_OID_desc jarg1_, long jarg2);
  public final static native long gss_OID_desc_length_get(long jarg1, gss_OID_desc jarg1_);
  public final static native void gss_OID_desc_elements_set(long jarg1, gss_OID_desc jarg1_, String jarg2);
  public final static native String gss_OID_desc_elements_get(long jarg1, gss_OID_desc jarg1_);
  /**
   * The comparison result comes back as an int, not a boolean.
   */
  public final static native int gss_OID_desc_equals(long jarg1, gss_OID_desc jarg1_, String jarg2);
  public final static native String gss_OID_desc_toString(long jarg1, gss_OID_desc jarg1_);
  public final static native String gss_OID_desc_toDotString(long jarg1, gss_OID_desc jarg1_);

  public final static native long new_gss_OID_set_desc();
  public final static native void delete_gss_OID_set_desc(long jarg1);
  public final static native void gss_OID_set_desc_count_set(long jarg1, gss_OID_set_desc jarg1_, long jarg2);
  public final static native long gss_OID_set_desc_count_get(long jarg1, gss_OID_set_desc jarg1_);
  /**
   * The element pointer is passed with its own proxy, in the same pattern as the receiver.
   */
  public final static native void gss_OID_set_desc_elements_set(long jarg1, gss_OID_set_desc jarg1_, long jarg2, gss_OID_desc jarg2_);
  public final static native long gss_OID_set_desc_elements_get(long jarg1, gss_OID_set_desc jarg1_);
  /**
   * One OID of the set is fetched by index and returned as a native address, like the
   * constructors.
   */
  public final static native long gss_OID_set_desc_getElement(long jarg1, gss_OID_set_desc jarg1_, int jarg2);

  public final static native long new_gss_buffer_desc__SWIG_0();
  /**
   * A buffer can be created empty or from a Java string.
   */
  public final static native long new_gss_buffer_desc__SWIG_1(String jarg1);
  public final static native void delete_gss_buffer_desc(long jarg1);
  public final static native void gss_buffer_desc_length_set(long jarg1, gss_buffer_desc jarg1_, long jarg2);
  public final static native long gss_buffer_desc_length_get(long jarg1, gss_buffer_desc jarg1_);
  public final static native void gss_buffer_desc_value_set(long jarg1, gss_buffer_desc jarg1_, String jarg2);
  public final static native String gss_buffer_desc_value_get(long jarg1, gss_buffer_desc jarg1_);
  public final static native String gss_buffer_desc_toString(long jarg1, gss_buffer_desc jarg1_);
}
