/*
 * Declares the permission string constant for cloud-to-device messaging.
 */
package com.elsario.kaliviapackage;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.elsario.pigasospackage.permission.C2D_MESSAGE";
  }
}
