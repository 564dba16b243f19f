/*
 * Stand-in for Qt for Android's activity delegate (org.qtproject.qt5.android.QtActivityDelegate).
 * The front end only names the type: CFxApplication.GetActivityDelegate casts to it, and
 * setQtActivityDelegate collects by reflection the public methods that Qt classes declare with the
 * names of CFxDocumentActivity's methods. This one declares none, so nothing is forwarded to Qt and
 * nothing is rendered.
 */
package org.qtproject.qt5.android;

public class QtActivityDelegate {
}
