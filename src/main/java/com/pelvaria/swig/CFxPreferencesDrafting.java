/*
 * Wraps the address of a drafting preferences object and exposes three integer settings as Get/Set
 * pairs that forward to ddkernelJNI with that address and this object. Construction, getCPtr,
 * finalize and delete follow the same ownership rules as the display preferences wrapper: the
 * object is freed only when the ownership flag is set, and the address is zeroed afterwards.
 */
package com.pelvaria.swig;

public class CFxPreferencesDrafting {
    protected boolean swigCMemOwn;
    private long swigCPtr;

    protected CFxPreferencesDrafting(long cPtr, boolean cMemoryOwn){
        swigCMemOwn = cMemoryOwn;
        swigCPtr = cPtr;
    }

    protected static long getCPtr(CFxPreferencesDrafting obj){
        return (obj == null) ? 0 : obj.swigCPtr;
    }

    @Override
    protected void finalize() {
        delete();
    }

    /**
     * Synchronized and frees only an owned object; the address is zeroed in either case, so repeat
     * calls, including the one from finalize, do nothing.
     */
    public synchronized void delete(){
        if (swigCPtr != 0) {
            if (swigCMemOwn) {
                swigCMemOwn = false;
                ddkernelJNI.delete_CFxPreferencesDrafting(swigCPtr);
            }
            swigCPtr = 0;
        }
    }

    /**
     * The marker colour is carried in a signed SWIGTYPE_p_OdInt32, whereas the display colours use
     * SWIGTYPE_p_OdUInt32, and each call wraps a new address.
     */
    public SWIGTYPE_p_OdInt32 GetDynaSnapMarkerColor() {
        long cPtr = ddkernelJNI.CFxPreferencesDrafting_GetDynaSnapMarkerColor(swigCPtr, this);
        return new SWIGTYPE_p_OdInt32(cPtr, true);
    }

    public void SetDynaSnapMarkerColor(SWIGTYPE_p_OdInt32 iDynaSnapMarkerColor) {
        ddkernelJNI.CFxPreferencesDrafting_SetDynaSnapMarkerColor(swigCPtr, this, SWIGTYPE_p_OdInt32.getCPtr(iDynaSnapMarkerColor));
    }

    public SWIGTYPE_p_OdInt32 GetDynaSnapMarkerSize() {
        long cPtr = ddkernelJNI.CFxPreferencesDrafting_GetDynaSnapMarkerSize(swigCPtr, this);
        return new SWIGTYPE_p_OdInt32(cPtr, true);
    }

    public void SetDynaSnapMarkerSize(SWIGTYPE_p_OdInt32 iDynaSnapMarkerSize) {
        ddkernelJNI.CFxPreferencesDrafting_SetDynaSnapMarkerSize(swigCPtr, this, SWIGTYPE_p_OdInt32.getCPtr(iDynaSnapMarkerSize));
    }

    public SWIGTYPE_p_OdInt32 GetAlignmentPointAcquisition() {
        long cPtr = ddkernelJNI.CFxPreferencesDrafting_GetAlignmentPointAcquisition(swigCPtr, this);
        return new SWIGTYPE_p_OdInt32(cPtr, true);
    }

    public void SetAlignmentPointAcquisition(SWIGTYPE_p_OdInt32 iAlignmentPointAcquisition) {
        ddkernelJNI.CFxPreferencesDrafting_SetAlignmentPointAcquisition(swigCPtr, this, SWIGTYPE_p_OdInt32.getCPtr(iAlignmentPointAcquisition));
    }
}
