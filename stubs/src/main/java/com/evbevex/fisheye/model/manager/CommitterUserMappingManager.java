// Stand-in for the host's CommitterUserMappingManager.
package com.evbevex.fisheye.model.manager;

import com.atlassian.fecru.user.FecruUser;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.web.JspUtils;

public class CommitterUserMappingManager
{
    private final UserManager userManager;

    public CommitterUserMappingManager(UserManager userManager)
    {
        this.userManager = userManager;
    }

    /**
     * The user a committer maps to: the user whose email is the committer's address, else the user
     * named like the committer (address stripped); null when none matches.
     */
    public FecruUser getUserForCommitter(String repository, String committer)
    {
        if (committer == null)
        {
            return null;
        }
        int lt = committer.indexOf('<');
        int gt = committer.indexOf('>', lt + 1);
        if (lt >= 0 && gt > lt)
        {
            String name = userManager.getUsernameByEmail(committer.substring(lt + 1, gt).trim());
            if (name != null)
            {
                return userManager.getUser(name);
            }
        }
        return userManager.getUser(JspUtils.stripEmailFromCommitter(committer));
    }
}
