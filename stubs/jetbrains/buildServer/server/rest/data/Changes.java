// Stand-in for a TeamCity REST API data bean (jetbrains.buildServer.server.rest.data): a plain JSON bean of TeamCity's REST shape, written from the callers here.
package jetbrains.buildServer.server.rest.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;

public class Changes {
  public int count;
  public String href;
  @JsonProperty("change") public List<Change> changes;
}
