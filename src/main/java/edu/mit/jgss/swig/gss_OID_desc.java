/*
 * Wraps a native OID structure in a Java object that keeps the structure's address in swigCPtr,
 * and each accessor and conversion passes that address and the object itself to gsswrapperJNI. The
 * public constructors allocate the native structure and take ownership of it, so delete, which
 * finalize also runs, frees it and then zeroes the pointer.
 */
package edu.mit.jgss.swig;

public class gss_OID_desc {
  protected boolean swigCMemOwn;
  private long swigCPtr;
  protected gss_OID_desc(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  protected static long getCPtr(gss_OID_desc obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  protected void finalize() {
    delete();
  }
  public synchronized void delete() {
    // Ownership is cleared before the native free, so a second delete, or finalize after an
    // explicit delete, never frees the same memory twice.
    if(swigCPtr != 0 && swigCMemOwn) {
      swigCMemOwn = false;
      gsswrapperJNI.delete_gss_OID_desc(swigCPtr);
    }
    swigCPtr = 0;
  }
  public void setLength(long value) {
    gsswrapperJNI.gss_OID_desc_length_set(swigCPtr, this, value);
  }
  public long getLength() {
    return gsswrapperJNI.gss_OID_desc_length_get(swigCPtr, this);
  }
  public void setElements(String value) {
    gsswrapperJNI.gss_OID_desc_elements_set(swigCPtr, this, value);
  }
  public String getElements() {
    return gsswrapperJNI.gss_OID_desc_elements_get(swigCPtr, this);
  }
  public gss_OID_desc() {
    this(gsswrapperJNI.new_gss_OID_desc__SWIG_0(), true);
  }
  public gss_OID_desc(String elements_in) {
    this(gsswrapperJNI.new_gss_OID_desc__SWIG_1(elements_in), true);
  }
  public gss_OID_desc(byte[] byteArray) {
    this(gsswrapperJNI.new_gss_OID_desc__SWIG_2(byteArray), true);
  }
  public int equals(String mechString_in) {
    return gsswrapperJNI.gss_OID_desc_equals(swigCPtr, this, mechString_in);
  }
  public String toString() {
    return gsswrapperJNI.gss_OID_desc_toString(swigCPtr, this);
  }
  public String toDotString() {
    return gsswrapperJNI.gss_OID_desc_toDotString(swigCPtr, this);
  }
}
