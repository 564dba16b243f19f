/*
 * Gives Delete, RemoveFromDevice and CheckForLocalModifications empty bodies, so on a folder these
 * calls do nothing.
 */
package com.pelvaria.fileaccess;

public abstract class CFxCloudFolder extends CFxCloudFile {

    @Override
    public void Delete(){}

    @Override
    public void RemoveFromDevice(){}

    @Override
    public void CheckForLocalModifications(){}

}
