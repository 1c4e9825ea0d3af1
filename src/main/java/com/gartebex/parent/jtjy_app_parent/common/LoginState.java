/*
 * Static flags and class lists shared by every screen in the process; the lists start as empty
 * ArrayLists, and because they are not final any code can replace them.
 */
package com.gartebex.parent.jtjy_app_parent.common;

import com.gartebex.parent.jtjy_app_parent.model.ClassInfo2;

import java.util.ArrayList;
import java.util.List;

public class LoginState {
    public static boolean loggedIn;
    public static boolean loginStarted;
    public static boolean networkTipShown;
    public static boolean pendingSubmit;
    public static List<ClassInfo2> parentClasses = new ArrayList<ClassInfo2>();
    public static List<ClassInfo2> teacherClasses = new ArrayList<ClassInfo2>();
    public static List<ClassInfo2> selectedReceivers = new ArrayList<ClassInfo2>();
    public static List<ClassInfo2> selectedClasses = new ArrayList<ClassInfo2>();
}
