package GalteDex;

import java.util.Vector;

/**
 * FeedCall as feedGet uses it: results by index, 0 the channel.
 */
public class FeedRequest extends FeedCall {
  public FeedRequest(String path, String feed) {
    super(path, feed);
  }

  public AttributeBag getResult(int i) {
    return (AttributeBag) results.elementAt(i);
  }

  public int getResultCount() {
    return results.size();
  }
}
