package com.elvefen.faces.android.http.command;

/**
 * Retryable Command
 * 
 */
public interface IRetryableCommand {

  /**
   * @return true if the command should be retried
   */
  boolean isNeedRetry();

  /**
   * do retry
   */
  void doRetry();
}
