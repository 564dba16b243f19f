/*
 * Wraps the address of a DwgStandards preferences object, exposing two boolean switches and a
 * preferred file name as Get/Set pairs. Each pair forwards to ddkernelJNI with the address and
 * this object. Ownership and cleanup match the other preference wrappers: delete, which finalize
 * also runs, frees only an owned object and then zeroes the address.
 */
package com.pelvaria.swig;

public class CFxPreferencesDwgStandards {
    protected boolean swigCMemOwn;
    private long swigCPtr;

    protected CFxPreferencesDwgStandards(long cPtr, boolean cMemoryOwn){
        swigCMemOwn = cMemoryOwn;
        swigCPtr = cPtr;
    }

    protected static long getCPtr(CFxPreferencesDwgStandards obj){
        return (obj == null) ? 0 : obj.swigCPtr;
    }

    @Override
    protected void finalize() {
        delete();
    }

    /**
     * Synchronized so the finalizer and an explicit call cannot both free; an unowned address is
     * dropped without a free call.
     */
    public synchronized void delete(){
        if (swigCPtr != 0) {
            if (swigCMemOwn) {
                swigCMemOwn = false;
                ddkernelJNI.delete_CFxPreferencesDwgStandards(swigCPtr);
            }
            swigCPtr = 0;
        }
    }

    public boolean GetIsAutomaticallyFixedOn() {
        return ddkernelJNI.CFxPreferencesDwgStandards_GetIsAutomaticallyFixedOn(swigCPtr, this);
    }

    public void SetIsAutomaticallyFixedOn(boolean value) {
        ddkernelJNI.CFxPreferencesDwgStandards_SetIsAutomaticallyFixedOn(swigCPtr, this, value);
    }

    public boolean GetIsShowIgnoredIssuesOn() {
        return ddkernelJNI.CFxPreferencesDwgStandards_GetIsShowIgnoredIssuesOn(swigCPtr, this);
    }

    public void SetIsShowIgnoredIssuesOn(boolean value) {
        ddkernelJNI.CFxPreferencesDwgStandards_SetIsShowIgnoredIssuesOn(swigCPtr, this, value);
    }

    /**
     * The file name comes back as a new SWIGTYPE_p_CFxString wrapper on each call, and the setter
     * passes only the wrapper's address.
     */
    public SWIGTYPE_p_CFxString GetPreferredDwsFile() {
        long cPtr = ddkernelJNI.CFxPreferencesDwgStandards_GetPreferredDwsFile(swigCPtr, this);
        return new SWIGTYPE_p_CFxString(cPtr, true);
    }

    public void SetPreferredDwsFile(SWIGTYPE_p_CFxString value) {
        ddkernelJNI.CFxPreferencesDwgStandards_SetPreferredDwsFile(swigCPtr, this, SWIGTYPE_p_CFxString.getCPtr(value));
    }
}
