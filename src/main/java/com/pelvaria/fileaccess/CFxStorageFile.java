/*
 * Abstract subclass of CFxBrowserFile with no members; CFxStorageAnnotationFile and
 * CFxStorageFolder extend it.
 */
package com.pelvaria.fileaccess;

abstract public class CFxStorageFile extends CFxBrowserFile {
}
