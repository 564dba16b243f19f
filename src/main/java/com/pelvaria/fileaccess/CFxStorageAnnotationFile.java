/*
 * Concrete subclass of CFxStorageFile with no members; it inherits every behaviour unchanged.
 */
package com.pelvaria.fileaccess;

public class CFxStorageAnnotationFile extends CFxStorageFile {

}
