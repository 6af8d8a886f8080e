package org.evlelin.variability.fx.gui.model;

/**
 * Unchecked, so that the Controller's listeners may let it reach their alerts.
 */
public class ModelException extends RuntimeException {

  public ModelException(String message) {
    super(message);
  }

  /**
   * The cause is kept, so the underlying IOException or JAXB error stays reachable.
   */
  public ModelException(String message, Throwable cause) {
    super(message, cause);
  }
}
