// Stand-in for a TeamCity REST API data bean (jetbrains.buildServer.server.rest.data): a plain JSON bean of TeamCity's REST shape, written from the callers here.
package jetbrains.buildServer.server.rest.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;

public class Build {
  public long id;
  public String number;
  public String status;
  public String state;
  public String startDate;
  public String finishDate;
  public String branchName;
  public boolean defaultBranch;
  public String href;
  public BuildTypeRef buildType;
  public Changes changes;
  public IssueUsages relatedIssues;
}
