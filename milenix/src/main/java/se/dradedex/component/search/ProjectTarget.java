/*
 * Offers every project in every project group as a search target, under a heading taken from Msg.
 * Equality and hash code depend only on the album project, so the Provider's set keeps one target
 * per project. Opening a target switches the current group to the target's group unless the
 * recent-projects group is current, then loads the project file later on the event thread.
 */
package se.dradedex.component.search;

import java.awt.event.InputEvent;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import net.milenix.projectgroups.ProjectGroup;
import net.milenix.projectgroups.ProjectGroups;

import se.dradedex.milenix.AlbumProject;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.Msg;

public class ProjectTarget implements Target
{

    private final String path;
    private final AlbumProject albumProject;
    private final ProjectGroup projectGroup;

    public static class Provider implements TargetProvider
    {

        @Override
        public Stream<Target> getTargets()
        {
            Set<Target> projects = new HashSet<>();
            ProjectGroups.getInstance().groups().forEach((pg) ->
            {
                for (AlbumProject ap : pg.getProjects())
                {
                    ProjectTarget target = new ProjectTarget(ap, pg);
                    // HashSet.add keeps an existing equal element, so removing first makes the
                    // target from the last group iterated that holds the project win, and it is
                    // that group open selects.
                    projects.remove(target);
                    projects.add(target);
                }
            });
            // Sorting uses Target's case-insensitive comparison of display text; unordered() then
            // frees later stages from keeping that order.
            return projects.stream()
                    .sorted()
                    .unordered();
        }
    }

    public ProjectTarget(AlbumProject ap, ProjectGroup pg)
    {
        albumProject = ap;
        projectGroup = pg;
        // The filter and display text is the projects heading, the " - " separator, then the
        // project's long name.
        path = Msg.get("ui.projects") + SEPARATOR + ap.getLongName();
    }

    @Override
    public int hashCode()
    {
        int hash = 7;
        // Only the album project feeds the hash, matching equals, so targets for one project from
        // different groups are equal and collide.
        hash = 59 * hash + Objects.hashCode(this.albumProject);
        return hash;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        final ProjectTarget other = (ProjectTarget) obj;
        if (!Objects.equals(this.albumProject, other.albumProject))
        {
            return false;
        }
        return true;
    }

    @Override
    public String getPath()
    {
        return path;
    }

    @Override
    public String toString()
    {
        return getPath();
    }

    @Override
    public void open(InputEvent ie)
    {
        // Identity comparison: while the recent-projects group is current it stays current, and
        // the project still loads.
        if (ProjectGroups.getInstance().getCurrentGroup() != ProjectGroup.RECENT_PROJECTS_GROUP)
        {
            ProjectGroups.getInstance().setCurrentGroup(projectGroup);
        }
        // Loading is deferred to the event thread, after the group change has been made.
        SwingUtilities.invokeLater(() -> MileNixContext.getInstance().getFrame().loadProject(albumProject.getProjectFile()));
    }

}
