// Stand-in for the host's CommentData.
package com.atlassian.crucible.spi.data;

import com.atlassian.crucible.spi.PermId;

import java.util.List;

public interface CommentData
{
    PermId<CommentData> getPermaId();

    String getPermaIdAsString();

    List<CommentDataImpl> getReplies();
}
