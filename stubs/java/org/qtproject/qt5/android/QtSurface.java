/*
 * Stand-in for Qt for Android's drawing surface (org.qtproject.qt5.android.QtSurface). The front
 * end only names the type (the CFxDialog.m_surface field); no surface is created or drawn.
 */
package org.qtproject.qt5.android;

public class QtSurface {
}
