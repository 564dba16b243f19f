/*
 * Declares static native methods to start and finish, set and read a key, pass data and read a
 * result, all implemented in native code.
 */
package com.pelvaria.symbiotic;

//Symbiotic classes
public class CFxSymbiotic
{
    public static native void Start();

    public static native void SetSymbioticKey(String MobileKey);
    public static native String GetSymbioticKey();
    public static native void SetSymbioticData(String Data);
    public static native String GetSymbioticResult();

    public static native void Finish();
}
