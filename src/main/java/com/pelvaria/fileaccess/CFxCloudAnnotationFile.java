/*
 * Abstract subclass of CFxCloudFile that adds no members of its own.
 */
package com.pelvaria.fileaccess;

public abstract class CFxCloudAnnotationFile extends CFxCloudFile {
}
