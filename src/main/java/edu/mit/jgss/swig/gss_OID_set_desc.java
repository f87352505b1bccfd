/*
 * Wraps a native set of OID structures, with count and element access forwarded to gsswrapperJNI
 * using the address in swigCPtr. Only the no-argument constructor allocates an owned structure.
 * OID wrappers returned by getElements and getElement do not own their memory, so deleting them
 * never frees native memory.
 */
package edu.mit.jgss.swig;

public class gss_OID_set_desc {
  protected boolean swigCMemOwn;
  private long swigCPtr;
  protected gss_OID_set_desc(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  protected static long getCPtr(gss_OID_set_desc obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  protected void finalize() {
    delete();
  }
  public synchronized void delete() {
    if(swigCPtr != 0 && swigCMemOwn) {
      swigCMemOwn = false;
      gsswrapperJNI.delete_gss_OID_set_desc(swigCPtr);
    }
    swigCPtr = 0;
  }
  public void setCount(long value) {
    gsswrapperJNI.gss_OID_set_desc_count_set(swigCPtr, this, value);
  }
  public long getCount() {
    return gsswrapperJNI.gss_OID_set_desc_count_get(swigCPtr, this);
  }
  public void setElements(gss_OID_desc value) {
    gsswrapperJNI.gss_OID_set_desc_elements_set(swigCPtr, this, gss_OID_desc.getCPtr(value), value);
  }
  public gss_OID_desc getElements() {
    long cPtr = gsswrapperJNI.gss_OID_set_desc_elements_get(swigCPtr, this);
    // A zero address becomes null; otherwise the wrapper is built with ownership false, so its
    // delete only clears its own pointer.
    return (cPtr == 0) ? null : new gss_OID_desc(cPtr, false);
  }
  public gss_OID_set_desc() {
    this(gsswrapperJNI.new_gss_OID_set_desc(), true);
  }
  public gss_OID_desc getElement(int i) {
    long cPtr = gsswrapperJNI.gss_OID_set_desc_getElement(swigCPtr, this, i);
    return (cPtr == 0) ? null : new gss_OID_desc(cPtr, false);
  }
}
