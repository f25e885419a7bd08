// Stand-in for the host's DetailedReviewData.
package com.atlassian.crucible.spi.data;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DetailedReviewData extends ReviewData
{
    private Reviewers reviewers = new Reviewers();
    private ReviewItems reviewItems;
    private GeneralComments generalComments;
    private VersionedComments versionedComments;
    private Transitions transitions;
    private Actions actions;

    public DetailedReviewData()
    {
    }

    public DetailedReviewData(ReviewData from)
    {
        super(from);
    }

    public Reviewers getReviewers()
    {
        return reviewers;
    }

    public void setReviewers(Reviewers reviewers)
    {
        this.reviewers = reviewers;
    }

    public ReviewItems getReviewItems()
    {
        return reviewItems;
    }

    public void setReviewItems(ReviewItems reviewItems)
    {
        this.reviewItems = reviewItems;
    }

    public GeneralComments getGeneralComments()
    {
        return generalComments;
    }

    public void setGeneralComments(GeneralComments generalComments)
    {
        this.generalComments = generalComments;
    }

    public VersionedComments getVersionedComments()
    {
        return versionedComments;
    }

    public void setVersionedComments(VersionedComments versionedComments)
    {
        this.versionedComments = versionedComments;
    }

    public Transitions getTransitions()
    {
        return transitions;
    }

    public void setTransitions(Transitions transitions)
    {
        this.transitions = transitions;
    }

    public Actions getActions()
    {
        return actions;
    }

    public void setActions(Actions actions)
    {
        this.actions = actions;
    }
}
