/*
 * Wraps a native buffer structure, whose length and value are read and written through
 * gsswrapperJNI using the address in swigCPtr. Both public constructors allocate an owned
 * structure, which delete frees at most once, whether it is called directly or from finalize.
 */
package edu.mit.jgss.swig;

public class gss_buffer_desc {
  protected boolean swigCMemOwn;
  private long swigCPtr;
  protected gss_buffer_desc(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  protected static long getCPtr(gss_buffer_desc obj) {
    // Yields zero for a null buffer, so a missing buffer reaches native code as a zero address.
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  protected void finalize() {
    delete();
  }
  public synchronized void delete() {
    if(swigCPtr != 0 && swigCMemOwn) {
      swigCMemOwn = false;
      gsswrapperJNI.delete_gss_buffer_desc(swigCPtr);
    }
    swigCPtr = 0;
  }
  public void setLength(long value) {
    gsswrapperJNI.gss_buffer_desc_length_set(swigCPtr, this, value);
  }
  public long getLength() {
    return gsswrapperJNI.gss_buffer_desc_length_get(swigCPtr, this);
  }
  public void setValue(String value) {
    gsswrapperJNI.gss_buffer_desc_value_set(swigCPtr, this, value);
  }
  public String getValue() {
    return gsswrapperJNI.gss_buffer_desc_value_get(swigCPtr, this);
  }
  public gss_buffer_desc() {
    this(gsswrapperJNI.new_gss_buffer_desc__SWIG_0(), true);
  }
  public gss_buffer_desc(String valueStr) {
    this(gsswrapperJNI.new_gss_buffer_desc__SWIG_1(valueStr), true);
  }
  public String toString() {
    return gsswrapperJNI.gss_buffer_desc_toString(swigCPtr, this);
  }
}
