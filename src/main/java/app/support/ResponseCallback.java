package app.support;

import java.util.List;

public abstract class ResponseCallback {

  public void dispatch(String message, String soundUrl) {
    dispatchWithTags(message, soundUrl, null);
  }

  public abstract void dispatchWithTags(String message, String soundUrl, List<String> tags);

}
