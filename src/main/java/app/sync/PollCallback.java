/*
 * Receives a poll's URL and each request task's failure or result.
 */
package app.sync;

import app.location.api.Component;

public interface PollCallback extends Component
{
  void onUrl(String url);
  void onFailure(RequestTask t);
  void onResult(RequestTask t);
}
