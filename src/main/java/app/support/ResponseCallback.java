package app.support;

import java.util.List;

/**
 * Response handler; failures reach onResponse with null params.
 */
public abstract class ResponseCallback {

  public void onFailure(String message, String error) {
    onResponse(message, error, null);
  }

  public abstract void onResponse(String message, String error, List<String> params);

}
