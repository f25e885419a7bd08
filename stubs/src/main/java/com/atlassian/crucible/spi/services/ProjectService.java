// Stand-in for the host's ProjectService.
package com.atlassian.crucible.spi.services;

import com.atlassian.crucible.spi.data.ProjectData;
import com.atlassian.fecru.page.Page;
import com.atlassian.fecru.page.PageRequest;
import com.atlassian.fecru.user.GroupName;
import com.evbevex.fisheye.user.UserManager;
import org.springframework.beans.factory.annotation.Autowired;
import standin.Repos;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/** Projects by key; starts with one default project (default permission scheme) so reviews can be created. */
public class ProjectService
{
    public static final String DEFAULT_PROJECT_KEY = "DEF";

    private static class Project
    {
        ProjectData data;
        final Set<String> defaultUsers = new TreeSet<String>();
        final Set<String> defaultGroups = new TreeSet<String>();
        final Set<String> allowedUsers = new TreeSet<String>();
        final Set<String> allowedGroups = new TreeSet<String>();
    }

    private enum Reviewers
    {
        DEFAULT_USERS, DEFAULT_GROUPS, ALLOWED_USERS, ALLOWED_GROUPS
    }

    private final PermissionSchemeService permissionSchemeService;
    private final UserManager userManager;
    private final Repos repos;
    /** key -> project */
    private final Map<String, Project> projects = new TreeMap<String, Project>();
    private int nextId = 1;
    private ReviewService reviewService;

    public ProjectService(PermissionSchemeService permissionSchemeService, UserManager userManager, Repos repos)
    {
        this.permissionSchemeService = permissionSchemeService;
        this.userManager = userManager;
        this.repos = repos;
        create(ProjectData.ProjectDataBuilder.builder().setProjectKey(DEFAULT_PROJECT_KEY).setName("Default Project")
                .setPermissionSchemeName(PermissionSchemeService.DEFAULT_SCHEME)
                .setPermissionSchemeId(permissionSchemeService.getId(PermissionSchemeService.DEFAULT_SCHEME))
                .setStoreRevisions(false).setModeratorEnabled(true).setAllowReviewersToJoin(false).build());
    }

    /** set after construction: ReviewService's constructor takes this service */
    @Autowired
    public void setReviewService(ReviewService reviewService)
    {
        this.reviewService = reviewService;
    }

    public synchronized Page<ProjectData> searchProjects(ProjectSearchCriteria criteria, PageRequest pageRequest)
    {
        List<ProjectData> found = new ArrayList<ProjectData>();
        for (Project project : projects.values())
        {
            ProjectData data = toData(project);
            if (criteria.matches(data))
            {
                found.add(data);
            }
        }
        return Page.Builder.buildFromAllDataIterable(found, pageRequest);
    }

    public synchronized boolean exist(String key)
    {
        return key != null && projects.containsKey(key);
    }

    /** null when there is no such project */
    public ProjectData getProject(String key)
    {
        return getProject(key, false);
    }

    /** the allowed reviewers are not part of ProjectData here, so the flag changes nothing */
    public synchronized ProjectData getProject(String key, boolean excludeAllowedReviewers)
    {
        Project project = key == null ? null : projects.get(key);
        return project == null ? null : toData(project);
    }

    public synchronized Integer getProjectId(String key)
    {
        Project project = key == null ? null : projects.get(key);
        return project == null ? null : project.data.getId();
    }

    public synchronized void create(ProjectData data)
    {
        checkKey(data.getKey(), null);
        if (data.getName() == null || data.getName().trim().isEmpty())
        {
            throw new IllegalArgumentException("project name not set");
        }
        checkReferences(data);
        Project project = new Project();
        project.data = ProjectData.ProjectDataBuilder.builder(data).setId(nextId++).build();
        projects.put(data.getKey(), project);
    }

    /** the project with the data's id gets every non-null field of the data, its key included (its reviews follow) */
    public void update(ProjectData data)
    {
        String oldKey;
        String newKey;
        synchronized (this)
        {
            oldKey = updateProject(data);
            newKey = data.getKey();
        }
        if (newKey != null && !newKey.equals(oldKey))
        {
            reviewService.moveReviews(oldKey, newKey);
        }
    }

    /** the project's former key */
    private String updateProject(ProjectData data)
    {
        Project project = null;
        for (Project p : projects.values())
        {
            if (data.getId() != null && data.getId().equals(p.data.getId()))
            {
                project = p;
            }
        }
        if (project == null)
        {
            throw new NotFoundException("no project with id: " + data.getId());
        }
        ProjectData old = project.data;
        if (data.getKey() != null && !data.getKey().equals(old.getKey()))
        {
            checkKey(data.getKey(), old.getId());
        }
        if (data.getName() != null && data.getName().trim().isEmpty())
        {
            throw new IllegalArgumentException("project name not set");
        }
        checkReferences(data);
        project.data = ProjectData.ProjectDataBuilder.builder(old)
                .setProjectKey(data.getKey() != null ? data.getKey() : old.getKey())
                .setName(data.getName() != null ? data.getName() : old.getName())
                .setDefaultRepositoryName(data.getDefaultRepositoryName() != null ? data.getDefaultRepositoryName() : old.getDefaultRepositoryName())
                .setStoreRevisions(data.getStoreRevisions() != null ? data.getStoreRevisions() : old.getStoreRevisions())
                .setPermissionSchemeId(data.getPermissionSchemeId() != null ? data.getPermissionSchemeId() : old.getPermissionSchemeId())
                .setModeratorEnabled(data.isModeratorEnabled() != null ? data.isModeratorEnabled() : old.isModeratorEnabled())
                .setDefaultModerator(data.getDefaultModerator() != null ? data.getDefaultModerator() : old.getDefaultModerator())
                .setAllowReviewersToJoin(data.isAllowReviewersToJoin() != null ? data.isAllowReviewersToJoin() : old.isAllowReviewersToJoin())
                .setDefaultDuration(data.getDefaultDuration() != null ? data.getDefaultDuration() : old.getDefaultDuration())
                .setDefaultObjectives(data.getDefaultObjectives() != null ? data.getDefaultObjectives() : old.getDefaultObjectives())
                .build();
        projects.remove(old.getKey());
        projects.put(project.data.getKey(), project);
        return old.getKey();
    }

    /** without deleteReviews the project's reviews stay as they are */
    public void delete(String key, boolean deleteReviews)
    {
        synchronized (this)
        {
            existing(key);
            projects.remove(key);
        }
        if (deleteReviews)
        {
            reviewService.deleteReviewsOfProject(key);
        }
    }

    public void moveAllReviews(String fromKey, String toKey)
    {
        synchronized (this)
        {
            existing(fromKey);
            existing(toKey);
        }
        reviewService.moveReviews(fromKey, toKey);
    }

    public Page<String> getProjectDefaultReviewerUsers(String key, PageRequest pageRequest)
    {
        return list(key, Reviewers.DEFAULT_USERS, pageRequest);
    }

    public Page<String> getProjectDefaultReviewerGroups(String key, PageRequest pageRequest)
    {
        return list(key, Reviewers.DEFAULT_GROUPS, pageRequest);
    }

    public Page<String> getProjectAllowedReviewerUsers(String key, PageRequest pageRequest)
    {
        return list(key, Reviewers.ALLOWED_USERS, pageRequest);
    }

    public Page<String> getProjectAllowedReviewerGroups(String key, PageRequest pageRequest)
    {
        return list(key, Reviewers.ALLOWED_GROUPS, pageRequest);
    }

    public boolean addProjectDefaultReviewerUser(String key, String userName)
    {
        return add(key, Reviewers.DEFAULT_USERS, userName);
    }

    public boolean deleteProjectDefaultReviewerUser(String key, String userName)
    {
        return delete(key, Reviewers.DEFAULT_USERS, userName);
    }

    public boolean addProjectDefaultReviewerGroup(String key, String groupName)
    {
        return add(key, Reviewers.DEFAULT_GROUPS, groupName);
    }

    public boolean deleteProjectDefaultReviewerGroup(String key, String groupName)
    {
        return delete(key, Reviewers.DEFAULT_GROUPS, groupName);
    }

    public boolean addProjectAllowedReviewerUser(String key, String userName)
    {
        return add(key, Reviewers.ALLOWED_USERS, userName);
    }

    public boolean deleteProjectAllowedReviewerUser(String key, String userName)
    {
        return delete(key, Reviewers.ALLOWED_USERS, userName);
    }

    public boolean addProjectAllowedReviewerGroup(String key, String groupName)
    {
        return add(key, Reviewers.ALLOWED_GROUPS, groupName);
    }

    public boolean deleteProjectAllowedReviewerGroup(String key, String groupName)
    {
        return delete(key, Reviewers.ALLOWED_GROUPS, groupName);
    }

    private Project existing(String key)
    {
        Project project = key == null ? null : projects.get(key);
        if (project == null)
        {
            throw new NotFoundException("no such project: " + key);
        }
        return project;
    }

    private void checkKey(String key, Integer ownId)
    {
        if (key == null || !key.matches("[A-Za-z][A-Za-z0-9_]*"))
        {
            throw new IllegalArgumentException("invalid project key: " + key);
        }
        Project other = projects.get(key);
        if (other != null && !other.data.getId().equals(ownId))
        {
            throw new IllegalArgumentException("project key already used: " + key);
        }
    }

    private void checkReferences(ProjectData data)
    {
        if (data.getPermissionSchemeName() != null && data.getPermissionSchemeId() == null)
        {
            throw new IllegalArgumentException("no such permission scheme: " + data.getPermissionSchemeName());
        }
        if (data.getDefaultRepositoryName() != null && repos.get(data.getDefaultRepositoryName()) == null)
        {
            throw new IllegalArgumentException("no such repository: " + data.getDefaultRepositoryName());
        }
        if (data.getDefaultModerator() != null && userManager.getUser(data.getDefaultModerator()) == null)
        {
            throw new IllegalArgumentException("no such user: " + data.getDefaultModerator());
        }
    }

    private ProjectData toData(Project project)
    {
        return ProjectData.ProjectDataBuilder.builder(project.data)
                .setPermissionSchemeName(permissionSchemeService.getName(project.data.getPermissionSchemeId())).build();
    }

    private Set<String> reviewers(Project project, Reviewers which)
    {
        switch (which)
        {
            case DEFAULT_USERS:
                return project.defaultUsers;
            case DEFAULT_GROUPS:
                return project.defaultGroups;
            case ALLOWED_USERS:
                return project.allowedUsers;
            default:
                return project.allowedGroups;
        }
    }

    private synchronized Page<String> list(String key, Reviewers which, PageRequest pageRequest)
    {
        return Page.Builder.buildFromAllDataIterable(new ArrayList<String>(reviewers(existing(key), which)), pageRequest);
    }

    private synchronized boolean add(String key, Reviewers which, String name)
    {
        Project project = existing(key);
        boolean user = which == Reviewers.DEFAULT_USERS || which == Reviewers.ALLOWED_USERS;
        if (user ? userManager.getUser(name) == null : name == null || !userManager.getGroupInfo(GroupName.create(name)).isPresent())
        {
            throw new IllegalArgumentException("no such " + (user ? "user: " : "group: ") + name);
        }
        return reviewers(project, which).add(name);
    }

    private synchronized boolean delete(String key, Reviewers which, String name)
    {
        return name != null && reviewers(existing(key), which).remove(name);
    }
}
