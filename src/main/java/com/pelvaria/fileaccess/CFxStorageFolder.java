/*
 * Abstract subclass of CFxStorageFile that adds no members of its own.
 */
package com.pelvaria.fileaccess;

abstract public class CFxStorageFolder extends CFxStorageFile {
}
