/*
 * Common base of the settings objects: it holds no properties, so copying does nothing and
 * toString gives only the class's simple name.
 */
package com.cydavik.kxusgui.common;

/**
 * Base of the settings objects.
 */
public abstract class BaseProperties {

  /**
   * Copies the properties held by this base class, which holds none yet.
   * 
   * @param other
   *          object to copy from
   */
  public void copyPropertiesFrom(BaseProperties other) {
  }

  @Override
  public String toString() {
    return getClass().getSimpleName();
  }
}
